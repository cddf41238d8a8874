/*
 * Relays a notification tap to NotificationReceiver.processIntent from inside an activity start,
 * then closes itself.
 */
package ru.selranex.dgismobile;

import android.app.Activity;
import android.os.Bundle;

import ru.selranex.logging.Log;

/**
 * The target of push notification taps on Android 12+, where a notification may not start an
 * activity from a broadcast receiver. It has no UI: it passes its intent to NotificationReceiver
 * and finishes in onCreate.
 */
public class IntentRelayActivity extends Activity {
    private static final String TAG = "Grym/IntentRelayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // launchApp is true, as in onReceive, so an update command may bring the app up.
            if (!NotificationReceiver.processIntent(this, getIntent(), true)) {
                Log.w(TAG, "The intent was not recognized.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Exception in onCreate: ", t);
        }
        // finish runs even after a failure, so the empty activity never stays open.
        finish();
    }
}
