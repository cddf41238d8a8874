/*
 * Adapts the VK SDK to SocialNetwork. showAuthorization logs out and then asks VK to log in with
 * the email and offline scopes. handleActivityResult passes the result to VK together with a
 * callback that reads the access token, secret and email and reports a login. Failed logins become
 * cancel or error on the shared listener.
 */
package ru.selranex.socialnetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;

import java.util.ArrayList;

import ru.selranex.logging.Log;

class SocialNetworkVkontakte extends SocialNetwork {
    private static final String TAG = "Grym/SocNetVK";

    public SocialNetworkVkontakte(final Activity activity) {
        super(activity);
    }

    public void showAuthorization() {
        try {
            Log.i(TAG, "showAuthorization");
            // Runs even when the manager's askAuthorization has already logged out; logOut does
            // nothing while VK reports no logged-in user.
            logOut();
            final ArrayList<VKScope> scope = new ArrayList<>();
            scope.add(VKScope.EMAIL);
            scope.add(VKScope.OFFLINE);
            VK.login(this.getActivity(), scope);
        } catch (Throwable t) {
            Log.e(TAG, "Exception in login: ", t);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.i(TAG, "handleActivityResult");
            // Unlike Twitter and Odnoklassniki, this returns the SDK's verdict, so a result VK
            // claims stops the manager from asking any later network.
            return VK.onActivityResult(requestCode, resultCode, data, mVkAccessTokenVKCallback);
        } catch (Throwable t) {
            Log.e(TAG, "Exception in handleActivityResult: ", t);
            return false;
        }
    }

    public void logOut() {
        try {
            Log.i(TAG, "logOut");
            if (VK.isLoggedIn()) {
                VK.logout();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Exception in logOut: ", t);
        }
    }

    /**
     * Created with the instance and reused for every activity result.
     */
    private final VKAuthCallback mVkAccessTokenVKCallback = new VKAuthCallback()  {
        @Override
        public void onLogin(final VKAccessToken token) {
            try {
                Log.i(TAG, "onResult");

                final SocialNetworkListener listener = getSocialNetworkListener();
                if (listener == null) {
                    Log.w(TAG, "onResult: the listener is null!");
                    return;
                }

                Bundle bundle = new Bundle();
                // The token is serialized into a Bundle, and its fields are read back from the
                // nested "vk_access_token" bundle. If that key is absent, getBundle returns null
                // and the next line throws; the catch below reports this to the listener as an
                // error.
                token.save(bundle);

                Bundle tokenBundle = bundle.getBundle("vk_access_token");
                // Any absent key reads as null, so the email can reach the listener as null.
                listener.login(tokenBundle.getString("access_token"), tokenBundle.getString("secret"),
                        tokenBundle.getString("email"));
            } catch (Throwable t) {
                Log.e(TAG, "Exception in VKCallback.onLogin: ", t);
                final SocialNetworkListener listener = getSocialNetworkListener();
                if (listener != null) {
                    listener.error(t.toString());
                }
            }
        }

        @Override
        public void onLoginFailed(VKAuthException exception) {
            Log.i(TAG, "onLoginFailed");
            try {
                final SocialNetworkListener listener = getSocialNetworkListener();
                if (listener == null) {
                    Log.w(TAG, "onResult: the listener is null!");
                    return;
                }
                // Only the exact message "Auth canceled" maps to cancel. A null message throws
                // here, and the catch only logs it, so the listener gets no call.
                if (exception.getMessage().equals("Auth canceled")) {
                    listener.cancel();
                } else {
                    listener.error("VK authException: " + exception.toString());
                }
            } catch (Throwable t) {
                Log.e(TAG, "Exception in VKCallback.onLoginFailed: ", t);
            }
        }
    };
}
