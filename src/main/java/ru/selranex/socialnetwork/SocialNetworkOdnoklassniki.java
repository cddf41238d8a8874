/*
 * Adapts the Odnoklassniki SDK to SocialNetwork. The constructor creates the SDK instance from the
 * app id and key string resources and checks its stored tokens. showAuthorization starts OAuth
 * with the redirect URL resource, asking for a long access token. handleActivityResult turns the
 * SDK's OAuth result into login, cancel or error on the shared listener, and logOut clears the
 * SDK's tokens.
 */
package ru.selranex.socialnetwork;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selranex.logging.Log;
import ru.selranex.urbi.R;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;

class SocialNetworkOdnoklassniki extends SocialNetwork {

    private static final String TAG = "Grym/SocNetOk";

    private Odnoklassniki mOdnoklassniki;
    private final static OkAuthType mAuthType = OkAuthType.ANY;

    public SocialNetworkOdnoklassniki(final Activity activity) {
        super(activity);
        mOdnoklassniki = Odnoklassniki.createInstance(activity,
                getActivity().getString(R.string.odnoklassniki_app_id),
                getActivity().getString(R.string.odnoklassniki_app_key));

        // Both callbacks are empty, so the outcome of the token check is not reported anywhere.
        mOdnoklassniki.checkValidTokens(new OkListener() {
            @Override
            public void onSuccess(final JSONObject json) { }

            @Override
            public void onError(final String err) { }
        });
    }

    @Override
    public void showAuthorization() {
        try {
            Log.i(TAG, "showAuthorization");
            final String redirectUrl = getActivity().getString(R.string.odnoklassniki_redirect_url);
            mOdnoklassniki.requestAuthorization(getActivity(), redirectUrl, mAuthType,
                    "LONG_ACCESS_TOKEN");
        } catch (Throwable t) {
            Log.e(TAG, "Exception in login(): ", t);
        }
    }

    /**
     * Returns false even when it handled an OAuth result, so the manager keeps offering the same
     * result to the networks after this one. The listener is read once, before the SDK call, and
     * that instance receives the outcome.
     */
    @Override
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            Log.i(TAG, "handleActivityResult");
            if (Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode)) {
                final SocialNetworkListener socialNetworkListener = getSocialNetworkListener();
                Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, new OkListener() {
                    @Override
                    public void onSuccess(final JSONObject json) {
                        // A null JSON result produces no listener call at all.
                        if (json != null) {
                            try {
                                // The session secret key is passed as the secret and the email as
                                // "". A response missing either key throws JSONException, which is
                                // reported to the listener as an error.
                                socialNetworkListener.login(
                                        json.getString("access_token"),
                                        json.getString("session_secret_key"),
                                        "");
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                                socialNetworkListener.error(e.toString());
                            }
                        }
                    }

                    @Override
                    public void onError(final String err) {
                        // Only the exact string "access_denied" counts as a user cancel; any other
                        // error text is passed through as an error.
                        if (err.equals("access_denied")) {
                            socialNetworkListener.cancel();
                        } else {
                            socialNetworkListener.error(err);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Log.e(TAG, "Exception in handleActivityResult(): ", t);
        }
        return false;
    }

    @Override
    public void logOut() {
        try {
            Log.i(TAG, "logOut");
            mOdnoklassniki.clearTokens();
        } catch (Throwable t) {
            Log.e(TAG, "Exception in logOut(): ", t);
        }
    }

}
