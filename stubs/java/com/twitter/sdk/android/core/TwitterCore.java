// Stand-in for Twitter Kit's TwitterCore.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore sInstance = new TwitterCore();

    private final SessionManager<TwitterSession> mSessionManager = new SessionManager<>();

    private TwitterCore() {
    }

    /**
     * Works without Twitter.initialize, where Twitter Kit throws IllegalStateException if Twitter
     * was never initialized.
     */
    public static TwitterCore getInstance() {
        return sInstance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return mSessionManager;
    }
}
