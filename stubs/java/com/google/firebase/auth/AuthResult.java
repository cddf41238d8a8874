// Stand-in for Firebase Authentication's AuthResult.
package com.google.firebase.auth;

/**
 * Has no getUser, unlike Firebase's AuthResult.
 */
public class AuthResult {
    private final OAuthCredential mCredential;

    AuthResult(OAuthCredential credential) {
        mCredential = credential;
    }

    public OAuthCredential getCredential() {
        return mCredential;
    }
}
