// Stand-in for the myTracker SDK's MyTrackerConfig.
package com.my.tracker;

import android.util.Log;

import standin.Calls;

/**
 * Every setter only logs and records its argument for the tests; the myTracker SDK's config keeps
 * the setting and applies it to tracking.
 */
public class MyTrackerConfig {
    MyTrackerConfig() {
    }

    public MyTrackerConfig setTrackingLaunchEnabled(boolean enabled) {
        record("MyTrackerConfig.setTrackingLaunchEnabled", enabled);
        return this;
    }

    public MyTrackerConfig setAutotrackingPurchaseEnabled(boolean enabled) {
        record("MyTrackerConfig.setAutotrackingPurchaseEnabled", enabled);
        return this;
    }

    public MyTrackerConfig setTrackingLocationEnabled(boolean enabled) {
        record("MyTrackerConfig.setTrackingLocationEnabled", enabled);
        return this;
    }

    public MyTrackerConfig setTrackingPreinstallEnabled(boolean enabled) {
        record("MyTrackerConfig.setTrackingPreinstallEnabled", enabled);
        return this;
    }

    private static void record(String what, boolean enabled) {
        Log.i("StandIn", what + " " + enabled);
        Calls.record(what, enabled);
    }
}
