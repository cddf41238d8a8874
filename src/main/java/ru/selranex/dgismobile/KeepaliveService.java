/*
 * Keeps the app process alive through a started service that shows an ongoing foreground
 * notification and mirrors it to watches: a Wear-compatible notification, a Wear companion app, or
 * a Harmony watch. The static helpers build intents flagged with the boolean extras
 * "StartForegroundNotification", "StopForegroundNotification" or "KeepaliveStart" and deliver them
 * through the system. When the live instance is already foreground, the start intent is instead
 * passed straight to its onStartCommand. Two static weak references are shared state: sInstance is
 * set by the constructor, and sActivity must be set through setActivity before any start. Without
 * sActivity, the service treats the start as a restart after the process died and shuts itself
 * down.
 */
package ru.selranex.dgismobile;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.WeakReference;
import java.util.Map;

import ru.selranex.hms.HarmonyWatchHelper;
import ru.selranex.logging.Log;
import ru.selranex.qsdk.NotificationCreator;
import ru.selranex.qsdk.NotificationIds;
import ru.selranex.qsdk.V4options;

public class KeepaliveService extends Service {
    private static final String TAG = "Grym/KeepaliveService";

    /**
     * True once a start-foreground intent has been handled, false after a stop or keepalive intent
     * and in onDestroy; it gates "IfNotForeground" starts, wearable-only updates, first-time watch
     * discovery and the direct call path in startForegroundService.
     */
    private boolean mIsForeground = false;
    /**
     * Read from the developer-mode option once in onCreate; it only gates the "[Wear]" log lines.
     */
    private boolean mVerbose = false;

    /**
     * Points at the most recently constructed instance; being weak, the static field does not by
     * itself keep a destroyed service reachable.
     */
    private static WeakReference<KeepaliveService> sInstance;
    private static WeakReference<Activity> sActivity;

    public KeepaliveService() {
        sInstance = new WeakReference<>(this);
    }

    public static void setActivity(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    /**
     * Static fields start empty in a new process, so a system restart of this sticky service after
     * the process was killed finds sActivity null. In that case all of the app's notifications are
     * cancelled, foreground is dropped and the service stops itself; returns true in that case.
     */
    private boolean checkBadRestart() {
        if (sActivity == null || sActivity.get() == null) {
            Log.i(TAG, "Checking for restart: activity is lost, looks like the application has been killed.");
            cleanup(true);
            stopForeground(true);
            stopSelf();
            return true;
        } else {
            return false;
        }
    }

    /**
     * With isBadRestart true every notification of the app is cancelled, otherwise only the two
     * ongoing IDs; the whole body is guarded so onDestroy always reaches super.onDestroy.
     */
    private void cleanup(boolean isBadRestart) {
        try {
            final NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
            if (isBadRestart) {
                nm.cancelAll();
            } else {
                nm.cancel(NotificationIds.ONGOING_NOTIFICATION_ID);
                nm.cancel(NotificationIds.ONGOING_NOTIFICATION_WEARABLE_ID);
            }
            boolean updaterEnabled = UpdateReceiver.isEnabledCheck(getApplicationContext());
            boolean havePendingDownloads = UpdateService.unfinishedForegroundDownloadsFlagIsSet(getApplicationContext());
            Log.i(TAG, "Updater enabled: " + updaterEnabled + ", have foreground downloads: " + havePendingDownloads);
            // Foreground downloads left unfinished are handed back to the update service, but only
            // while the updater is enabled.
            if (updaterEnabled && havePendingDownloads) {
                UpdateReceiver.sendStartUpdateService(getApplicationContext(), true);
            }
            HarmonyWatchHelper.scanForDevicesAndRemoveNotification(getApplicationContext());
            final WearConnection wearConnection = WearConnection.instance(getApplicationContext());
            if (wearConnection != null) {
                wearConnection.stopCompanionInterface();
            }

        } catch (Throwable t) {
            Log.e(TAG, "cleanup exception: ", t);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mVerbose = V4options.devMode(getApplicationContext());
        // The result is ignored here because onStartCommand repeats the check and returns
        // START_NOT_STICKY itself.
        checkBadRestart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Static synchronized helpers lock the same KeepaliveService.class monitor, so direct
        // calls from startForegroundService (already holding it, and the lock is reentrant) cannot
        // interleave with system-dispatched starts.
        synchronized (KeepaliveService.class) {
            Log.i(TAG, "onStartCommand flags=" + flags + ", startId=" + startId);
            try {
                if (checkBadRestart()) {
                    // Not sticky, so the system does not restart the service again after it
                    // stopped itself.
                    return Service.START_NOT_STICKY;
                }

                // The system delivers a null intent when it restarts a sticky service; nothing is
                // shown or changed then.
                if (intent == null) {
                    return Service.START_STICKY;
                }

                final Context appContext = getApplicationContext();

                final NotificationManagerCompat nm = NotificationManagerCompat.from(appContext);
                final WearConnection wearConnection = WearConnection.instance(appContext);

                if (intent.getBooleanExtra("StartForegroundNotification", false)) {
                    // A caller passing any "IfNotForeground" value asks to do nothing when the
                    // notification is already up.
                    if (intent.getStringExtra("IfNotForeground") != null && mIsForeground) {
                        Log.i(TAG, "Already started as foreground");
                        return Service.START_STICKY;
                    }
                    // Both lambdas receive whether the notification is built for a wearable:
                    // activation always opens the app, while cancellation on the phone broadcasts
                    // the update-notification action and on a watch opens the app.
                    final NotificationCreator.IntentCreator activationIntent = (toWearable) ->
                            (GrymMobileActivity.startAppIntent(appContext));
                    final NotificationCreator.IntentCreator cancellationIntent = (toWearable) ->
                            (!toWearable ?
                                    new Intent(UpdateNotification.getAction(appContext)) :
                                    GrymMobileActivity.startAppIntent(appContext));
                    try {
                        // Once foreground, an intent marked as a wearable-only update skips
                        // rebuilding the phone notification; a failure here is only logged so the
                        // watch copies below are still sent.
                        if (!mIsForeground || !NotificationCreator.updateWearableOnly(intent)) {
                            startForeground(NotificationIds.ONGOING_NOTIFICATION_ID,
                                    NotificationCreator.create(
                                            appContext, intent, activationIntent, cancellationIntent, false));
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "onStartCommand: failed to go foreground: ", t);
                    }

                    if (NotificationCreator.isTranslatableToWearable(intent)) {
                        if (mVerbose) Log.i(TAG, "[Wear] Translatable notification");
                        final boolean seenNearbyDevices = wearConnection.seenNearbyDevices();
                        final boolean seenNearbyDevicesWithCompanion = wearConnection.seenNearbyDevicesWithCompanion();
                        // Node discovery runs only on the first foreground start, when no devices
                        // have been seen yet and the Wear API is not disabled.
                        if (!mIsForeground && !seenNearbyDevices && !wearConnection.isApiDisabled()) {
                            wearConnection.findNodes();
                        }

                        // Watches seen without the companion app get a bridged notification under
                        // the wearable ID, while watches with the companion get that notification
                        // cancelled and receive the data through the companion instead; when no
                        // watch has been seen, neither happens.
                        final boolean needData = (seenNearbyDevices && !seenNearbyDevicesWithCompanion);
                        if (needData) {
                            if (mVerbose) Log.i(TAG, "[Wear] Adding Wear-compatible notification");
                            nm.notify(NotificationIds.ONGOING_NOTIFICATION_WEARABLE_ID, NotificationCreator.create(
                                    appContext, intent, activationIntent, cancellationIntent, true));
                        } else if (seenNearbyDevicesWithCompanion) {
                            nm.cancel(NotificationIds.ONGOING_NOTIFICATION_WEARABLE_ID);
                            wearConnection.notifyCompanion(intent, activationIntent, cancellationIntent);
                        }

                        // The Harmony notification is sent from the init callback and only if a
                        // default device is available.
                        HarmonyWatchHelper.simpleUserInit(appContext, () -> {
                            if (HarmonyWatchHelper.isDefaultDeviceAvailable())
                                HarmonyWatchHelper.smartNotification(appContext, intent, activationIntent, cancellationIntent);
                        });
                    } else {
                        // A notification that cannot be shown on watches removes every watch copy
                        // left from an earlier start.
                        nm.cancel(NotificationIds.ONGOING_NOTIFICATION_WEARABLE_ID);
                        HarmonyWatchHelper.smartNotificationRemove(appContext);
                        wearConnection.stopCompanionInterface();
                    }
                    // Set even when startForeground above threw, since that failure is caught.
                    mIsForeground = true;
                    return Service.START_STICKY;
                } else if (intent.getBooleanExtra("StopForegroundNotification", false) ||
                        intent.getBooleanExtra("KeepaliveStart", false)) {
                    stopForeground(/*removeNotification*/true);
                    mIsForeground = false;
                    nm.cancel(NotificationIds.ONGOING_NOTIFICATION_WEARABLE_ID);
                    nm.cancel(NotificationIds.ONGOING_NOTIFICATION_ID);
                    HarmonyWatchHelper.smartNotificationRemove(appContext);
                    wearConnection.stopCompanionInterface();
                    return Service.START_STICKY;
                }
                // An intent without any known flag leaves the state unchanged.
                return Service.START_STICKY;
            } catch (Throwable t) {
                Log.e(TAG, "onStartCommand exception: ", t);
                // Any unexpected failure returns START_NOT_STICKY so the system will not recreate
                // the service.
                return Service.START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // A later foreground start then goes to the system, not to this destroyed instance.
        mIsForeground = false;
        cleanup(false);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the "KeepaliveStart" flag, so if the service is already running this also drops any
     * foreground notification.
     */
    public static synchronized void startService(Context ctx) {
        Log.i(TAG, "startService");
        try {
            Intent i = new Intent(ctx, KeepaliveService.class);
            i.putExtra("KeepaliveStart", true);
            ctx.startService(i);
        } catch (Throwable t) {
            Log.e(TAG, "startService exception: ", t);
        }
    }

    /**
     * Stopping runs onDestroy, which resets the foreground flag and calls cleanup(false).
     */
    public static synchronized void stopService(Context ctx) {
        Log.i(TAG, "stopService");
        try {
            ctx.stopService(new Intent(ctx, KeepaliveService.class));
        } catch (Throwable t) {
            Log.e(TAG, "stopService exception: ", t);
        }
    }

    /**
     * Each entry of extraVars becomes a string extra for NotificationCreator to read. A foreground
     * live instance gets onStartCommand called on the calling thread with flags and startId of -1,
     * without going through the system. Otherwise Android O and later needs
     * startForegroundService, which obliges the service to call startForeground, and older
     * versions use a plain start.
     */
    public static synchronized void startForegroundService(Context ctx, Map<String, String> extraVars) {
        Log.i(TAG, "startForegroundService");
        try {
            Intent i = new Intent(ctx, KeepaliveService.class);
            i.putExtra("StartForegroundNotification", true);
            for (Map.Entry<String, String> entry : extraVars.entrySet()) {
                i.putExtra(entry.getKey(), entry.getValue());
            }
            final KeepaliveService inst = sInstance != null ? sInstance.get() : null;
            if (inst != null && inst.mIsForeground) {
                inst.onStartCommand(i, -1, -1);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }
            }
        } catch(Throwable t) {
            Log.e(TAG, "startForegroundService exception: ", t);
        }
    }

    /**
     * Watch copies are removed right away in the caller's context, in their own guard so a failure
     * there still lets the stop intent be sent; the stop goes through startService, so the service
     * keeps running without a notification.
     */
    public static synchronized void stopForegroundService(Context ctx) {
        Log.i(TAG, "stopForegroundService");
        try {
            try {
                HarmonyWatchHelper.smartNotificationRemove(ctx.getApplicationContext());
                final WearConnection wearConnection = WearConnection.instance(ctx.getApplicationContext());
                if (wearConnection != null) {
                    wearConnection.stopCompanionInterface();
                }
            } catch (Throwable t) {
                Log.e(TAG, "stopForegroundService: stopping companion apps exception: ", t);
            }
            Intent i = new Intent(ctx, KeepaliveService.class);
            i.putExtra("StopForegroundNotification", true);
            ctx.startService(i);
        } catch (Throwable t) {
            Log.e(TAG, "stopForegroundService exception: ", t);
        }
    }
}
