// Stand-in for Firebase Authentication's FirebaseAuth: the web sign-in is answered by standin.OAuthWeb.
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import standin.OAuthWeb;

public class FirebaseAuth {
    private static final String TAG = "StandIn";
    private static final FirebaseAuth sInstance = new FirebaseAuth();

    /**
     * Kept only in memory, so a restart signs the user out, unlike Firebase Authentication, which
     * restores the signed-in user.
     */
    private volatile FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signOut() {
        Log.i(TAG, "FirebaseAuth.signOut");
        mCurrentUser = null;
    }

    /** Pending until the provider's page answers. */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        Log.i(TAG, "FirebaseAuth.startActivityForSignInWithProvider " + provider.mProviderId + " " + provider.mScopes);
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        OAuthWeb.open(new OAuthWeb.SignIn() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra("error")) {
                    source.setException(new FirebaseException(data.getStringExtra("error")));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("id_token")) {
                    mCurrentUser = new FirebaseUser(data.getStringExtra("display_name"), data.getStringExtra("email"));
                    source.setResult(new AuthResult(
                            new OAuthCredential(data.getStringExtra("id_token"), data.getStringExtra("secret"))));
                } else {
                    source.setException(new FirebaseException("The web operation was canceled by the user."));
                }
            }
        });
        return source.getTask();
    }
}
