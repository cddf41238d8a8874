/*
 * Dispatches notification intents from two entry points, the broadcast onReceive and
 * IntentRelayActivity, through processIntent. The extras are checked in a fixed order: an
 * ExternalUrl push tap, then a keepalive button key forwarded to native code, then an update
 * command routed to auto-update, UpdateService or UpdateNotification. A push tap marks its tag in
 * shared preferences, logs to PushJournal and stores its journal data in a synchronized static,
 * which the activity takes once through getPushData, before the URL is opened. getPushAvailability
 * separately reports which push transport can be used.
 */
package ru.selranex.dgismobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import ru.selranex.firebase.GrymFirebaseMessagingService;
import ru.selranex.firebase.GrymPushNotification;
import ru.selranex.hms.GrymHmsMessageService;
import ru.selranex.logging.Log;
import ru.selranex.qsdk.ApiAvailability;
import ru.selranex.qsdk.NotificationCreator;
import ru.selranex.statistic.PushJournal;

/**
 * Handles taps on push notifications, keepalive notification buttons and update notification
 * commands. Runs in the main process: the push data is kept here for the activity, and the button
 * callback goes to native code.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "Grym/NotificationReceiver";

    // Push transports, as in GrymMobileActivity.TokenInfo.
    private static final int PUSH_NONE = 0;
    private static final int PUSH_FCM = 1;
    private static final int PUSH_HMS = 2;

    /**
     * Journal data of the last tapped push, waiting for the activity to take it.
     */
    private static String sPushData = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + (intent == null ? "null" : intent.getAction()));
        processIntent(context, intent, true);
    }

    /**
     * Returns true if the intent was recognised. Push taps come first; button callbacks come before
     * update commands, because keepalive buttons are sent with the update notification's action.
     * launchApp is passed on to UpdateNotification.processIntent.
     */
    public static boolean processIntent(Context context, Intent intent, boolean launchApp) {
        try {
            // Every recognised kind of intent carries extras, so one without any is rejected
            // before the lookups.
            if (intent == null || intent.getExtras() == null)
                return false;

            // The presence of the key alone decides; a null URL still goes to processPushClick,
            // where the failed open is caught and logged.
            if (intent.hasExtra("ExternalUrl")) {
                processPushClick(context, intent);
                return true;
            }

            String buttonKey = intent.getStringExtra(NotificationCreator.NOTIFICATION_BUTTON_CLICK);
            if (buttonKey != null) {
                Log.i(TAG, "Notification button: " + buttonKey);
                // Caught on its own, so a native failure still counts the intent as handled and it
                // is not tried as an update command.
                try {
                    GrymMobileActivity.nativeNotificationButtonCallback(buttonKey);
                } catch (Throwable t) {
                    Log.e(TAG, "nativeNotificationButtonCallback exception: ", t);
                }
                return true;
            }

            String command = intent.getStringExtra("UpdateNotificationCommand");
            if (command != null) {
                processUpdateCommand(context, intent, command, launchApp);
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "processIntent exception: ", t);
        }
        return false;
    }

    /**
     * Returns the journal data of the last tapped push and clears it; null if there is none.
     */
    public static synchronized String getPushData() {
        // Reading and clearing happen under the class lock, so the data of one push goes to one
        // caller only, even if two threads ask.
        String data = sPushData;
        sPushData = null;
        return data;
    }

    private static synchronized void setPushData(String data) {
        sPushData = data;
    }

    /**
     * 0: none, 1: Firebase, 2: HMS.
     */
    public static int getPushAvailability(Context context) {
        try {
            // Firebase is chosen when both are enabled, and only while Play services are
            // available; otherwise HMS is tried next.
            if (GrymFirebaseMessagingService.enabled(context) && ApiAvailability.isGooglePlayServicesAvailable(context))
                return PUSH_FCM;
            if (GrymHmsMessageService.enabled(context))
                return PUSH_HMS;
        } catch (Throwable t) {
            Log.e(TAG, "getPushAvailability exception: ", t);
        }
        return PUSH_NONE;
    }

    private static void processPushClick(Context context, Intent intent) {
        Log.i(TAG, "Push notification clicked");

        // Marks the tagged push as tapped, so GrymPushNotification ignores it from now on.
        String pushTag = intent.getStringExtra("ExternalUrlPushTag");
        if (pushTag != null && !pushTag.isEmpty()) {
            try {
                // commit writes the flag synchronously, before the URL below is opened.
                context.getSharedPreferences(GrymPushNotification.SETTINGS, Context.MODE_MULTI_PROCESS)
                        .edit()
                        .putBoolean(GrymPushNotification.SETTINGS_TAG_PREFIX + pushTag, true)
                        .commit();
            } catch (Throwable t) {
                Log.e(TAG, "Failed to store push tag: ", t);
            }
        }

        String journalData = intent.getStringExtra("PushJournalData");
        // The journal entry is written even when PushJournalData is absent, with null data.
        PushJournal.log(context, PushJournal.PUSH_CLICKED, journalData);
        // Stored before the URL is opened: a deep link of the app reaches the activity, which takes
        // the data from here.
        setPushData(journalData);

        try {
            String url = intent.getStringExtra("ExternalUrl");
            // OpenExternally chooses UriSmartOpener; otherwise a plain VIEW intent is sent, whose
            // target package adjustIntentPackage may set.
            if (intent.getBooleanExtra("OpenExternally", false)) {
                // A receiver's context may start an activity only in a new task.
                new UriSmartOpener(new ContextWrapper(context) {
                    @Override
                    public void startActivity(Intent i) {
                        super.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }).openUrlExternally(url);
            } else {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setData(Uri.parse(url));
                GrymPushNotification.adjustIntentPackage(context, viewIntent, url);
                context.startActivity(viewIntent);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to open push URL: ", t);
        }
    }

    /**
     * In service mode the update notification belongs to UpdateService, which runs in its own
     * process, so the command is forwarded there.
     */
    private static void processUpdateCommand(Context context, Intent intent, String command, boolean launchApp) {
        Log.i(TAG, "Update notification command: " + command);
        // autoUpdate is tested before ServiceMode, so it always goes to the activity, whichever
        // process owns the notification.
        if (command.equals("autoUpdate")) {
            GrymMobileActivity.sendStartAutoUpdate();
        } else if (intent.getBooleanExtra("ServiceMode", false)) {
            try {
                // new Intent(intent) keeps the action and extras, and setClass aims the copy at
                // UpdateService, so the service receives the same command.
                context.startService(new Intent(intent).setClass(context, UpdateService.class));
            } catch (Throwable t) {
                Log.e(TAG, "Failed to forward the command to UpdateService: ", t);
            }
        } else {
            // launchApp is used only on this branch; auto-update and service-mode commands ignore
            // it.
            UpdateNotification.processIntent(context, intent, launchApp);
        }
    }
}
