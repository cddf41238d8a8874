// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a local token, no server.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import standin.Calls;

public class FirebaseMessaging {
    private static final String TAG = "StandIn";
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private String mToken;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    /** The same token until deleteToken. */
    public synchronized Task<String> getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        Log.i(TAG, "FirebaseMessaging.getToken " + mToken);
        // The Task is already complete when returned here; Firebase's getToken finishes only after
        // the token comes back from the server.
        return Tasks.forResult(mToken);
    }

    public synchronized Task<Void> deleteToken() {
        Log.i(TAG, "FirebaseMessaging.deleteToken");
        mToken = null;
        return Tasks.forResult(null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i(TAG, "FirebaseMessaging.subscribeToTopic " + topic);
        Calls.record("FirebaseMessaging.subscribeToTopic", topic);
        return Tasks.forResult(null);
    }
}
