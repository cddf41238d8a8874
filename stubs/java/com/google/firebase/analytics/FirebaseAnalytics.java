// Stand-in for Google Analytics for Firebase's FirebaseAnalytics: calls are recorded, nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import standin.Calls;

public final class FirebaseAnalytics {
    private static final String TAG = "StandIn";
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "FirebaseAnalytics.setUserId " + id);
        Calls.record("FirebaseAnalytics.setUserId", id);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "FirebaseAnalytics.logEvent " + name + " " + params);
        // Names and params are recorded unchecked, where Analytics drops events whose name breaks
        // its rules, such as one longer than 40 characters.
        Calls.record("FirebaseAnalytics.logEvent", name, params != null ? new Bundle(params) : null);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "FirebaseAnalytics.setUserProperty " + name + " = " + value);
        Calls.record("FirebaseAnalytics.setUserProperty", name, value);
    }
}
