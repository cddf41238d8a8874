/*
 * Registers the app's notification channel groups and channels with the system, and opens the
 * system settings screen for one channel. initialize creates two groups and then eight channels,
 * each placed in one of those groups. A static flag guarded by the class lock makes this work run
 * once per process, and NotificationCreator.create calls initialize before building each
 * notification. showSettings launches the system's settings screen for a single channel id. Both
 * methods act only on Android 8 (API 26) and later, and both catch every Throwable, logging it
 * instead of passing it to the caller.
 */
package ru.selranex.qsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import ru.selranex.logging.Log;
import ru.selranex.urbi.R;

/**
 * Notification channels utils.
 */
public class NotificationChannels {
    private static final String TAG = "Grym/NotifChannels";

    /*
    ====================================================================================
    == API for the application
    ====================================================================================
    */

    /**
     * Show the channel notification UI in the settings.
     *
     * @param context Context (mostly for resources).
     * @param channel The channel identifier, one of the NotificationIds channel constants.
     * @return If true, the system should be able to show the UI. False otherwise.
     */
    public static boolean showSettings(Context context, String channel) {
        // Per-channel settings exist only from API 26. On older releases this returns false
        // without logging or starting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Log.i(TAG, "showSettings");
                // The extras name both the channel and this app's package, so the screen opens on
                // that one channel. The id is passed through as given.
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                // If no activity handles the action, startActivity throws
                // ActivityNotFoundException, and the catch below turns it into false.
                context.startActivity(intent);
                // True means only that the activity was started, not that the user saw or changed
                // anything.
                return true;
            } catch (Throwable e) {
                Log.e(TAG, "showSettings exception: ", e);
                return false;
            }
        } else
            return false;
    }

    /*
    ====================================================================================
    == Initialization
    ====================================================================================
    */

    private static boolean sIsInitialized = false;

    /**
     * Check if the initialization required, and if yes, perform it. Must be called before
     * the channels are actually used.
     *
     * No-op if the build is Android 7 or less.
     */
    synchronized public static void initialize(Context context) {
        // The whole body is wrapped so that a resource or system-service failure is logged here
        // and never reaches callers such as NotificationCreator.create.
        try {
            if (sIsInitialized) {
                return;
            }
            Log.i(TAG, "initialize");
            // The flag is set before any work is done, so an old Android version, a missing
            // manager, or an exception part-way through still counts as initialized, and later
            // calls return at once without retrying.
            sIsInitialized = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.i(TAG, "Android < 8, not creating the channels.");
            } else {
                // getSystemService can return null. In that case nothing is created for the rest
                // of this process.
                NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationMgr == null) {
                    Log.w(TAG, "No NotificationManager!");
                } else {
                    // Groups are created before the channels that name them in setGroup.
                    notificationMgr.createNotificationChannelGroup(new NotificationChannelGroup(NotificationIds.NOTIFICATIONS_GROUP_ID, context.getResources().getString(R.string.notification_groups_notifications)));
                    notificationMgr.createNotificationChannelGroup(new NotificationChannelGroup(NotificationIds.PUSH_NOTIFICATION_GROUP_ID, context.getResources().getString(R.string.notification_groups_pushes)));

                    // The update progress channel
                    {
                        // Re-creating a channel with an existing id only refreshes its name and a
                        // few fields. Changes to lights, vibration, sound or raised importance
                        // below reach existing installs only under a new id. This channel is
                        // quiet: low importance, no light, no vibration and no badge.
                        NotificationChannel channel = new NotificationChannel(NotificationIds.UPDATE_PROGRESS_CHANNEL_ID, context.getResources().getString(R.string.notification_channel_update), NotificationManager.IMPORTANCE_LOW);
                        channel.enableLights(false);
                        channel.enableVibration(false);
                        channel.setGroup(NotificationIds.NOTIFICATIONS_GROUP_ID);
                        channel.setBypassDnd(false);
                        channel.setShowBadge(false);
                        notificationMgr.createNotificationChannel(channel);
                    }

                    // The city installed/updated/reinstalled channel
                    {
                        // This channel has low importance, yet lights and vibration are enabled.
                        // The pattern {250, 250} means: wait 250 ms, then vibrate for 250 ms.
                        NotificationChannel channel = new NotificationChannel(NotificationIds.CITY_INSTALLED_CHANNEL_ID, context.getResources().getString(R.string.notification_channel_city_installed), NotificationManager.IMPORTANCE_LOW);
                        channel.enableLights(true);
                        channel.setLightColor(Color.GREEN);
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{250, 250});
                        channel.setGroup(NotificationIds.NOTIFICATIONS_GROUP_ID);
                        channel.setBypassDnd(false);
                        channel.setShowBadge(false);
                        notificationMgr.createNotificationChannel(channel);
                    }

                    // The navigation on-top channel
                    {
                        // Importance is default, but the null sound makes the channel silent. DND
                        // bypass and public lock-screen visibility let the navigation content show
                        // on the lock screen. create uses this channel when Visibility is
                        // "maximum" and Popup is not "yes".
                        NotificationChannel channel = new NotificationChannel(NotificationIds.APP_BACKGROUND_NAVIGATION_CHANNEL_ID, context.getResources().getString(R.string.notification_channel_background_navigation), NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableLights(false);
                        channel.enableVibration(false);
                        channel.setSound(null, null);
                        channel.setGroup(NotificationIds.NOTIFICATIONS_GROUP_ID);
                        channel.setBypassDnd(true);
                        channel.setShowBadge(false);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationMgr.createNotificationChannel(channel);
                    }

                    // The navigation on-top channel (popup)
                    {
                        // This matches the channel above except for IMPORTANCE_HIGH, which lets
                        // the system show the notification as a heads-up popup. create picks it
                        // when Visibility is "maximum" and Popup is "yes".
                        NotificationChannel channel = new NotificationChannel(NotificationIds.APP_BACKGROUND_NAVIGATION_POPUP_CHANNEL_ID, context.getResources().getString(R.string.notification_channel_background_navigation_popup), NotificationManager.IMPORTANCE_HIGH);
                        channel.enableLights(false);
                        channel.enableVibration(false);
                        channel.setSound(null, null);
                        channel.setGroup(NotificationIds.NOTIFICATIONS_GROUP_ID);
                        channel.setBypassDnd(true);
                        channel.setShowBadge(false);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationMgr.createNotificationChannel(channel);
                    }

                    // The navigation wearable channel
                    {
                        // enableLights is not called here, so lights keep the channel default.
                        // create routes every wearable clone here, whatever its Visibility.
                        NotificationChannel channel = new NotificationChannel(NotificationIds.APP_BACKGROUND_NAVIGATION_WEARABLE_CHANNEL_ID, context.getResources().getString(R.string.notification_channel_background_navigation_wearable), NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableVibration(false);
                        channel.setSound(null, null);
                        channel.setGroup(NotificationIds.NOTIFICATIONS_GROUP_ID);
                        channel.setBypassDnd(false);
                        channel.setShowBadge(false);
                        notificationMgr.createNotificationChannel(channel);
                    }

                    // The functioning notification channel
                    {
                        // create uses this channel for non-wearable notifications whose Visibility
                        // is not "maximum", including a missing one.
                        NotificationChannel channel = new NotificationChannel(NotificationIds.APP_FUNCTIONING_CHANNEL_ID, context.getResources().getString(R.string.notification_channel_app_functioning), NotificationManager.IMPORTANCE_LOW);
                        channel.enableLights(false);
                        channel.enableVibration(false);
                        channel.setGroup(NotificationIds.NOTIFICATIONS_GROUP_ID);
                        channel.setBypassDnd(false);
                        channel.setShowBadge(false);
                        notificationMgr.createNotificationChannel(channel);
                    }

                    // The private messages channel
                    {
                        // This is the first channel in the push group, and the only channel of the
                        // eight that shows a launcher badge.
                        NotificationChannel channel = new NotificationChannel(NotificationIds.MESSENGER_NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.notification_channel_private_messages), NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableLights(true);
                        channel.setLightColor(Color.GREEN);
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{250, 250});
                        channel.setGroup(NotificationIds.PUSH_NOTIFICATION_GROUP_ID);
                        channel.setBypassDnd(false);
                        channel.setShowBadge(true);
                        notificationMgr.createNotificationChannel(channel);
                    }

                    // The general push messages channel
                    {
                        // This channel is identical to the private messages channel except that it
                        // shows no badge.
                        NotificationChannel channel = new NotificationChannel(NotificationIds.PUSH_NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.notification_channel_general_messages), NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableLights(true);
                        channel.setLightColor(Color.GREEN);
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{250, 250});
                        channel.setGroup(NotificationIds.PUSH_NOTIFICATION_GROUP_ID);
                        channel.setBypassDnd(false);
                        channel.setShowBadge(false);
                        notificationMgr.createNotificationChannel(channel);
                    }
                }
            }
        } catch (Throwable e) {
            // After a failure the flag stays true, so any channels created before the exception
            // remain, and the rest are not attempted again in this process.
            Log.e(TAG, "initialize() exception: ", e);
        }
    }
}
