// Stand-in for the Facebook SDK's LoginManager: login goes to the Facebook app, the test answers the activity result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final String TAG = "StandIn";
    static final String ACTION_LOGIN = "com.facebook.platform.PLATFORM_ACTIVITY";
    static final String PACKAGE = "com.facebook.katana";
    static final int REQUEST_CODE = 0xface;

    private static final LoginManager sInstance = new LoginManager();

    private AccessToken mAccessToken;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                Log.i(TAG, "LoginManager: login result " + resultCode);
                if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
                    mAccessToken = new AccessToken(data.getStringExtra("access_token"));
                    callback.onSuccess(new LoginResult(mAccessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * Always starts the Facebook app's intent, and the permissions are only logged. The SDK passes
     * them on and can fall back to a web login when the app is missing.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "LoginManager.logInWithReadPermissions " + permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage(PACKAGE), REQUEST_CODE);
    }

    public void logOut() {
        Log.i(TAG, "LoginManager.logOut");
        mAccessToken = null;
    }
}
