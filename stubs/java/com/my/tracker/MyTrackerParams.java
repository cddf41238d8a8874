// Stand-in for the myTracker SDK's MyTrackerParams.
package com.my.tracker;

import android.util.Log;

import standin.Calls;

public class MyTrackerParams {
    MyTrackerParams() {
    }

    /**
     * Only logs and records the id; the SDK keeps it for later events.
     */
    public MyTrackerParams setCustomUserId(String customUserId) {
        Log.i("StandIn", "MyTrackerParams.setCustomUserId " + customUserId);
        Calls.record("MyTrackerParams.setCustomUserId", customUserId);
        return this;
    }
}
