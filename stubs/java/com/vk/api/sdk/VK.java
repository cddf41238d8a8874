// Stand-in for the VK Android SDK's VK: login goes to the VK app, the test answers the activity result.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;

import java.util.Collection;

public class VK {
    private static final String TAG = "StandIn";
    static final String ACTION_AUTH = "com.vkontakte.android.action.SDK_AUTH";
    static final String PACKAGE = "com.vkontakte.android";
    static final int REQUEST_CODE = 282;

    /**
     * Kept only in memory, so isLoggedIn is false again after a restart, unlike the VK SDK, which
     * stores the token.
     */
    private static VKAccessToken sToken;

    private VK() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "VK.initialize");
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        Log.i(TAG, "VK.login " + scopes);
        // Always targets the VK app, with no web login fallback as in the SDK, and the scopes are
        // only logged.
        activity.startActivityForResult(new Intent(ACTION_AUTH).setPackage(PACKAGE), REQUEST_CODE);
    }

    /** False for other request codes; otherwise reports the login to the callback. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        Log.i(TAG, "VK.onActivityResult " + resultCode);
        if (data != null && data.hasExtra("error")) {
            callback.onLoginFailed(new VKAuthException(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
            final VKAccessToken token = new VKAccessToken(data.getStringExtra("access_token"),
                    data.getStringExtra("secret"), data.getStringExtra("email"));
            sToken = token;
            callback.onLogin(token);
        } else {
            callback.onLoginFailed(new VKAuthException("Auth canceled"));
        }
        return true;
    }

    public static boolean isLoggedIn() {
        return sToken != null;
    }

    public static void logout() {
        Log.i(TAG, "VK.logout");
        sToken = null;
    }
}
