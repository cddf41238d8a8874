// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: calls are recorded, nothing is sent.
package com.google.firebase.crashlytics;

import android.util.Log;

import standin.Calls;

public class FirebaseCrashlytics {
    private static final String TAG = "StandIn";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    /**
     * Only the boolean and String overloads of setCustomKey exist here; Crashlytics also has int,
     * long, float and double ones.
     */
    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, "FirebaseCrashlytics.setCustomKey " + key + " = " + value);
        Calls.record("FirebaseCrashlytics.setCustomKey", key, value);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "FirebaseCrashlytics.setCustomKey " + key + " = " + value);
        Calls.record("FirebaseCrashlytics.setCustomKey", key, value);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "FirebaseCrashlytics.setUserId " + identifier);
        Calls.record("FirebaseCrashlytics.setUserId", identifier);
    }

    public void log(String message) {
        Log.i(TAG, "FirebaseCrashlytics.log " + message);
        Calls.record("FirebaseCrashlytics.log", message);
    }

    public void recordException(Throwable throwable) {
        Log.i(TAG, "FirebaseCrashlytics.recordException", throwable);
        Calls.record("FirebaseCrashlytics.recordException", throwable);
    }
}
