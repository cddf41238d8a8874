// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo.
package com.google.firebase.remoteconfig;

/**
 * Firebase's class also has getConfigSettings, which is missing here.
 */
public class FirebaseRemoteConfigInfo {
    private final int mLastFetchStatus;
    private final long mFetchTimeMillis;

    FirebaseRemoteConfigInfo(int lastFetchStatus, long fetchTimeMillis) {
        mLastFetchStatus = lastFetchStatus;
        mFetchTimeMillis = fetchTimeMillis;
    }

    public int getLastFetchStatus() {
        return mLastFetchStatus;
    }

    public long getFetchTimeMillis() {
        return mFetchTimeMillis;
    }
}
