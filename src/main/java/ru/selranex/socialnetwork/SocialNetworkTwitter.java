/*
 * Adapts Twitter Kit to SocialNetwork. The SDK is configured lazily on first use from the consumer
 * key and secret string resources. showAuthorization runs the authorize flow and maps a session's
 * token and secret to login. Failures whose text contains "request was canceled" become cancel,
 * and other failures become error. handleActivityResult forwards every result to the auth client,
 * and logOut clears cookies and the active session.
 */
package ru.selranex.socialnetwork;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import ru.selranex.logging.Log;
import ru.selranex.urbi.R;

class SocialNetworkTwitter extends SocialNetwork{

    private static final String TAG = "Grym/SocNetTwitter";

    /**
     * Created lazily by getTwitterAuth. While it is null, this instance has not yet called
     * Twitter.initialize.
     */
    private TwitterAuthClient mAuth = null;

    public SocialNetworkTwitter(final Activity activity) {
        super(activity);
    }

    public void showAuthorization() {
        Log.d(TAG, "showAuthorization");
        getTwitterAuth().authorize(
                getActivity(),
                new Callback<TwitterSession>() {

                    @Override
                    public void success(Result<TwitterSession> result) {
                        Log.i(TAG, "success");
                        final SocialNetworkListener listener = getSocialNetworkListener();
                        if (listener == null) {
                            Log.w(TAG, "success: the listener is null!");
                            return;
                        }
                        final TwitterAuthToken authToken =
                                result.data.getAuthToken();
                        // Passes the session token and secret; the email is always "".
                        listener.login(authToken.token, authToken.secret, "");
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Log.i(TAG, "failure");
                        final SocialNetworkListener listener = getSocialNetworkListener();
                        if (listener != null) {
                            final String msg = exception.toString();
                            // Cancellation is detected by a substring of the exception's toString;
                            // any other message is reported as an error.
                            if (msg.contains("request was canceled")) {
                                listener.cancel();
                            } else {
                                listener.error(msg);
                            }
                        } else {
                            Log.w(TAG, "failure: the listener is null!");
                        }
                    }
                });
    }

    /**
     * Forwards every result whatever the request code, which also configures the SDK on first use.
     * It always returns false, so the manager continues to later networks.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.i(TAG, "handleActivityResult");
            getTwitterAuth().onActivityResult(requestCode, resultCode, data);

        } catch (Throwable t) {
            Log.e(TAG, "Error: ", t);
        }
        return false;
    }

    /**
     * Has no try block, so exceptions reach the caller, which is caught in the manager's
     * askAuthorization. Cookies are cleared only when an active session exists.
     */
    public void logOut() {
        Log.i(TAG, "logOut");
        TwitterCore twitter = getTwitterCore();
        TwitterSession activeSession = twitter.getSessionManager().getActiveSession();
        if (activeSession != null) {
            clearCookies();
            twitter.getSessionManager().clearActiveSession();
        } else {
            Log.i(TAG, "logOut: session is null!");
        }
    }

    /**
     * mAuth is per instance, so each new SocialNetworkTwitter, for example one per manager, calls
     * Twitter.initialize again on its first use.
     */
    private TwitterAuthClient getTwitterAuth() {
        if (mAuth == null) {
            final String consumerKey = getActivity().getString(R.string.twitter_key);
            final String consumerSecret = getActivity().getString(R.string.twitter_secret);
            TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
            TwitterConfig twitterConfig = new TwitterConfig.Builder(getActivity())
                    .twitterAuthConfig(authConfig)
                    .build();
            Twitter.initialize(twitterConfig);
            mAuth = new TwitterAuthClient();
        }
        return mAuth;
    }

    /**
     * Makes sure Twitter.initialize has run before TwitterCore.getInstance is read.
     */
    private TwitterCore getTwitterCore() {
        if (mAuth == null) {
            getTwitterAuth();
        }
        return TwitterCore.getInstance();
    }

    private void clearCookies()
    {
        // Removes every WebView cookie in the app, not only Twitter's; flush then persists the
        // removal.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }


}
