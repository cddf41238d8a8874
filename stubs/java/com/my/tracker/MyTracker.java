// Stand-in for the myTracker SDK's MyTracker: calls are recorded, nothing is sent.
package com.my.tracker;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import standin.Calls;

public final class MyTracker {
    private static final String TAG = "StandIn";
    private static final MyTrackerParams sParams = new MyTrackerParams();
    private static final MyTrackerConfig sConfig = new MyTrackerConfig();

    private MyTracker() {
    }

    public static MyTrackerParams getTrackerParams() {
        return sParams;
    }

    public static MyTrackerConfig getTrackerConfig() {
        return sConfig;
    }

    public static void setDebugMode(boolean debugMode) {
        Log.i(TAG, "MyTracker.setDebugMode " + debugMode);
        Calls.record("MyTracker.setDebugMode", debugMode);
    }

    public static void initTracker(String sdkKey, Application application) {
        Log.i(TAG, "MyTracker.initTracker");
        Calls.record("MyTracker.initTracker", sdkKey, application);
    }

    /**
     * Only the two-argument trackEvent exists here; myTracker also has trackEvent(String).
     */
    public static void trackEvent(String name, Map<String, String> eventParams) {
        Log.i(TAG, "MyTracker.trackEvent " + name + " " + eventParams);
        Calls.record("MyTracker.trackEvent", name, eventParams != null ? new HashMap<>(eventParams) : null);
    }
}
