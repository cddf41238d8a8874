// Stand-in for the Odnoklassniki Android SDK's Odnoklassniki: login goes to the OK app, the test answers the activity result.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {
    private static final String TAG = "StandIn";
    static final String ACTION_OAUTH = "ru.ok.android.action.OAUTH";
    static final String PACKAGE = "ru.ok.android";
    static final int REQUEST_CODE = 22890;

    private static Odnoklassniki sInstance;

    /**
     * Tokens live only in memory, where the SDK stores them in shared preferences so they survive
     * restarts.
     */
    private String mAccessToken;
    private String mSessionSecretKey;

    private Odnoklassniki() {
    }

    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appKey) {
        if (sInstance == null) {
            sInstance = new Odnoklassniki();
        }
        return sInstance;
    }

    public static synchronized Odnoklassniki getInstance() {
        // Gives null before createInstance, where the SDK's getInstance throws
        // IllegalStateException.
        return sInstance;
    }

    /**
     * Checks only that a token is held, without the request to the OK servers that the SDK makes
     * to validate it.
     */
    public void checkValidTokens(OkListener listener) {
        if (mAccessToken != null) {
            listener.onSuccess(tokens());
        } else {
            listener.onError("no valid token");
        }
    }

    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        Log.i(TAG, "Odnoklassniki.requestAuthorization " + authType + " " + Arrays.toString(scopes));
        // Always targets the OK app, with no web login fallback as in the SDK, and the auth type
        // and scopes are only logged.
        activity.startActivityForResult(new Intent(ACTION_OAUTH).setPackage(PACKAGE), REQUEST_CODE);
    }

    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == REQUEST_CODE;
    }

    /** False for other request codes; otherwise reports the login to the listener. */
    public boolean onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        Log.i(TAG, "Odnoklassniki.onAuthActivityResult " + resultCode);
        if (data != null && data.hasExtra("error")) {
            listener.onError(data.getStringExtra("error"));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
            final String secret = data.getStringExtra("secret");
            mAccessToken = data.getStringExtra("access_token");
            mSessionSecretKey = secret != null ? secret : "";
            listener.onSuccess(tokens());
        } else {
            listener.onError("access_denied");
        }
        return true;
    }

    public void clearTokens() {
        Log.i(TAG, "Odnoklassniki.clearTokens");
        mAccessToken = null;
        mSessionSecretKey = null;
    }

    private JSONObject tokens() {
        try {
            return new JSONObject()
                    .put("access_token", mAccessToken)
                    .put("session_secret_key", mSessionSecretKey);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
