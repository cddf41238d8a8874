// Stand-in for Play services' com.google.android.gms.auth.api.phone.SmsRetrieverClient: starts retrieval at once; tests send the SMS_RETRIEVED broadcast.
package com.google.android.gms.auth.api.phone;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.Calls;

public class SmsRetrieverClient {
    private static final String TAG = "StandIn";

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        Log.i(TAG, "SmsRetrieverClient.startSmsRetriever");
        Calls.record("SmsRetrieverClient.startSmsRetriever");
        // Always succeeds at once; Play services' task can fail.
        return Tasks.forResult(null);
    }
}
