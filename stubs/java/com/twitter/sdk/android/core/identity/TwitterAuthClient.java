// Stand-in for Twitter Kit's TwitterAuthClient: login goes to the Twitter app, the test answers the activity result.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final String TAG = "StandIn";
    static final String ACTION_SSO = "com.twitter.android.action.SSO";
    static final String PACKAGE = "com.twitter.android";
    static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> mCallback;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        Log.i(TAG, "TwitterAuthClient.authorize");
        mCallback = callback;
        // Always targets the Twitter app and never falls back to web login as Twitter Kit does, so
        // with no such app installed startActivityForResult throws ActivityNotFoundException.
        activity.startActivityForResult(new Intent(ACTION_SSO).setPackage(PACKAGE), REQUEST_CODE);
    }

    /** Reports the login of the last authorize call; other request codes are ignored. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Callback<TwitterSession> callback = mCallback;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Log.i(TAG, "TwitterAuthClient.onActivityResult " + resultCode);
        mCallback = null;
        if (data != null && data.hasExtra("error")) {
            callback.failure(new TwitterException(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
            final TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra("access_token"), data.getStringExtra("secret")));
            // The session is set in memory only, so it does not outlast the process as a Twitter
            // Kit login would.
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }
}
