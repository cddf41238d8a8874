/*
 * Login stub that answers every authorization request with an error through the current listener,
 * never consumes activity results, and does nothing on log-out.
 */
package ru.selranex.socialnetwork;

import android.app.Activity;
import android.content.Intent;

import ru.selranex.logging.Log;

/**
 * Sber login is off in this build (ApiAvailability.isSberLoginAvailable() is always false), so
 * every request is answered with an error at once and native code does not wait for a result.
 */
class SocialNetworkSber extends SocialNetwork {
    private static final String TAG = "Grym/SocNetSber";

    public SocialNetworkSber(final Activity activity) {
        super(activity);
    }

    @Override
    public void showAuthorization() {
        Log.i(TAG, "showAuthorization: login is not available");
        final SocialNetworkListener listener = getSocialNetworkListener();
        // With no listener set, the request is only logged and no one is told of the failure.
        if (listener != null) {
            listener.error("login is not available");
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void logOut() {
    }
}
