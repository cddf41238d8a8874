// Stand-in for Twitter Kit's TwitterSession.
package com.twitter.sdk.android.core;

public class TwitterSession {
    /**
     * Holds only the token, while Twitter Kit's session also carries the user id and name.
     */
    private final TwitterAuthToken mAuthToken;

    public TwitterSession(TwitterAuthToken authToken) {
        mAuthToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return mAuthToken;
    }
}
