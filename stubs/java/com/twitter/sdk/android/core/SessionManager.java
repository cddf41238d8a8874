// Stand-in for Twitter Kit's SessionManager.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    /**
     * Kept only in memory, while Twitter Kit persists the active session.
     */
    private T mActiveSession;

    SessionManager() {
    }

    public synchronized T getActiveSession() {
        return mActiveSession;
    }

    /** Stand-in wiring: TwitterAuthClient sets the session of a login. */
    public synchronized void setActiveSession(T session) {
        mActiveSession = session;
    }

    public synchronized void clearActiveSession() {
        mActiveSession = null;
    }
}
