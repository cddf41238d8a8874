// Stand-in for com.google.android.wearable.intent.RemoteIntent: activities started on the watches of standin.GmsWatch.
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import standin.GmsWatch;

public class RemoteIntent {
    private static final String TAG = "StandIn";
    private static final int RESULT_OK = 0;
    private static final int RESULT_FAILED = 1;

    private RemoteIntent() {
    }

    /** A null nodeId means every connected node. */
    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver, String nodeId) {
        // The intent is only logged, neither checked nor sent, whereas Play services rejects one
        // that is not a browsable ACTION_VIEW with data.
        boolean delivered = GmsWatch.startRemoteActivity(nodeId);
        Log.i(TAG, "RemoteIntent.startRemoteActivity(" + intent + ", " + nodeId + "): " + delivered);
        if (resultReceiver != null) {
            resultReceiver.send(delivered ? RESULT_OK : RESULT_FAILED, null);
        }
    }
}
