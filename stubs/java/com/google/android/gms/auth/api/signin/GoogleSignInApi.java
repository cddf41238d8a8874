// Stand-in for Google Sign-In's GoogleSignInApi: sign-in goes to Play services, the test answers the activity result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String TAG = "StandIn";
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String PACKAGE = "com.google.android.gms";

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        // The client is ignored, so no options or scopes go into the intent, unlike Play services,
        // whose sign-in intent carries the client's GoogleSignInOptions.
        return new Intent(ACTION_SIGN_IN).setPackage(PACKAGE);
    }

    /**
     * The result code does not reach here: extra "error" fails, extra "email" signs in (its
     * "access_token" is kept for GoogleAuthUtil), anything else, null too, is canceled.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data != null && data.hasExtra("error")) {
            Log.i(TAG, "GoogleSignInApi: sign-in failed");
            return new GoogleSignInResult(new Status(CommonStatusCodes.ERROR, data.getStringExtra("error")), null);
        }
        if (data != null && data.hasExtra("email")) {
            final String email = data.getStringExtra("email");
            Log.i(TAG, "GoogleSignInApi: signed in as " + email);
            final String token = data.getStringExtra("access_token");
            if (token != null) {
                GoogleAuthUtil.keepToken(email, token);
            }
            return new GoogleSignInResult(new Status(CommonStatusCodes.SUCCESS), new GoogleSignInAccount(email));
        }
        Log.i(TAG, "GoogleSignInApi: sign-in canceled");
        return new GoogleSignInResult(new Status(CommonStatusCodes.CANCELED), null);
    }
}
