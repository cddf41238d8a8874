// Stand-in for Firebase Authentication's OAuthCredential.
package com.google.firebase.auth;

/**
 * Lacks the access token that Firebase's OAuthCredential also gives.
 */
public class OAuthCredential {
    private final String mIdToken;
    private final String mSecret;

    OAuthCredential(String idToken, String secret) {
        mIdToken = idToken;
        mSecret = secret;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getSecret() {
        return mSecret;
    }
}
