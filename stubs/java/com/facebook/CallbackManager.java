// Stand-in for the Facebook SDK's CallbackManager: routes activity results to the registered handlers.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A concrete class here, whereas in the SDK CallbackManager is an interface whose implementation
 * Factory creates.
 */
public final class CallbackManager {
    /** Stand-in wiring: the handler of one request code. */
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> mCallbacks = new HashMap<>();

    private CallbackManager() {
    }

    /** Stand-in wiring: LoginManager registers its request code here. */
    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    /** True when a handler took the request code. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        final Callback callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
