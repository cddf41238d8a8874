// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: no server, the host delivers intents.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "StandIn";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        Log.i(TAG, "FirebaseMessagingService.onStartCommand " + action);
        if (ACTION_RECEIVE.equals(action)) {
            final Bundle extras = intent.getExtras();
            // This runs on the main thread, inside onStartCommand; Firebase's service calls
            // onMessageReceived on a background thread.
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        }
        return START_NOT_STICKY;
    }
}
