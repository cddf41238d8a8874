/*
 * Shows and updates an ongoing update-progress notification and links it to native code through a
 * stored native pointer and two native callbacks. The constructor, setProgress, finish and both
 * cleanup methods post their work to the main looper, so the builder and manager fields are only
 * touched on the main thread. The constructor builds the notification, records itself as the
 * static instance_ and passes the built notification to UpdateService or ApplicationUpdateService
 * to start in the foreground. setProgress reposts it, processIntent sends the notification's
 * cancel and click intents to the native callbacks, and finish clears the instance, reposts with a
 * new icon and tells the same service to stop the foreground state.
 */
package ru.selranex.dgismobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.NotificationChannels;
import ru.selranex.qsdk.NotificationIds;
import ru.selranex.qsdk.ProcessInfo;

public class UpdateNotification {
    /**
     * Zero means no native object; processIntent skips both callbacks while it is zero, which
     * includes the time before the constructor's runnable has run.
     */
    private long nativePtr = 0;
    private Notification.Builder builder = null;
    private NotificationManager notificationManager = null;
    /**
     * Set when setup fails or a cancel command arrives; it stops setProgress from reposting, but
     * finish does not check it.
     */
    private boolean mDisableUpdate = false;
    /**
     * Chooses which service receives the start and stop intents; the constructor sets it and
     * finish reads it.
     */
    private boolean updateServiceMode = false;
    /**
     * Guarded by the class lock; processIntent sends cancel and click callbacks only to this
     * instance.
     */
    private static UpdateNotification instance_;
    /**
     * Process-wide and only ever set to true here; once set, the constructor builds nothing and
     * setProgress and finish post no notification.
     */
    private static boolean sDisableUpdateNotifications = false;

    private static final String TAG = "Grym/UpdateNotification";

    public native static void cancelCallback(long nativePtr);
    public native static void clickCallback(long nativePtr);

    /**
     * The cancel broadcast's action depends on whether the calling process is the update service
     * process.
     */
    public static String getAction(Context context) {
        return ProcessInfo.isInUpdateServiceProcess(context) ?
                "ru.selranex.dgismobile.UPDATE_NOTIFICATION_SERVICE" :
                "ru.selranex.dgismobile.UPDATE_NOTIFICATION";
    }

    /**
     * Cancels the update notification by its fixed id on the main thread; failures are only
     * logged.
     */
    static public void cleanupHangingNotification(final Context context) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(NotificationIds.ID_UPDATE_NOTIFICATION);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "cleanupHangingNotification exception: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "cleanupHangingNotification post exception: ", t);
        }
    }
    static public void cleanupAndDisableUpdateNotifications(final Context context) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    Log.i(TAG, "cleanupAndDisableUpdateNotifications");
                    // The flag is set before the cancel, and the cancel is posted again, so it
                    // runs after messages already in the queue.
                    sDisableUpdateNotifications = true;
                    cleanupHangingNotification(context);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "cleanupAndDisableUpdateNotifications post exception: ", t);
        }
    }

    /**
     * Field assignment happens inside the posted runnable, so right after construction nativePtr
     * is still zero and instance_ is not yet this object.
     */
    UpdateNotification(final Context context, final long ptr, final String title, final String cancel_button_title, final boolean serviceMode) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    Log.d(TAG, "UpdateNotification init: \"" + title + "\" ptr = " + ptr);
                    nativePtr = ptr;
                    updateServiceMode = serviceMode;
                    if (!sDisableUpdateNotifications) {
                        NotificationChannels.initialize(context.getApplicationContext());
                        try {
                            Intent cancelIntent = new Intent(UpdateNotification.getAction(context));
                            cancelIntent.putExtra("ServiceMode", serviceMode);
                            cancelIntent.putExtra("UpdateNotificationCommand", "cancel");
                            cancelIntent.setPackage(context.getPackageName());
                            // Different request codes keep the cancel and click PendingIntents
                            // apart, and FLAG_UPDATE_CURRENT replaces the extras of an existing
                            // matching one, such as ServiceMode.
                            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, NotificationIds.ID_CLOSE_NOTIFICATION, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            Intent clickIntent = GrymMobileActivity.startAppIntent(context);
                            clickIntent.putExtra("ServiceMode", serviceMode);
                            clickIntent.putExtra("UpdateNotificationCommand", "click");
                            clickIntent.setPackage(context.getPackageName());
                            PendingIntent clickPendingIntent = PendingIntent.getActivity(context, NotificationIds.ID_START_ACTIVITY, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            builder = new Notification.Builder(context);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder.setChannelId(NotificationIds.UPDATE_PROGRESS_CHANNEL_ID);
                            }
                            // Starts as an indeterminate bar with the maximum at 100; ongoing
                            // keeps the user from swiping it away while the update runs.
                            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setContentTitle(title).setProgress(100, 0, true).setNumber(0)
                                    .setOnlyAlertOnce(true)
                                    .setOngoing(true)
                                    .setContentIntent(clickPendingIntent)
                                    .setWhen(0)
                                    .setPriority(Notification.PRIORITY_LOW)
                                    .setShowWhen(false)
                                    .setLocalOnly(true)
                                    .setGroup("UpdateNotification")
                                    .setColor(NotificationIds.NOTIFICATION_COLOR);

                            if (cancelPendingIntent != null) {
                                builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, cancel_button_title, cancelPendingIntent).build());
                            }

                            // A newer instance replaces an older one; the clash is only logged.
                            synchronized (UpdateNotification.class) {
                                if (instance_ != null) {
                                    Log.e(TAG, "Creating UpdateNotification while another instance already exists!");
                                }
                                instance_ = UpdateNotification.this;
                            }

                            // Hand the notification to the update service so it can run in the foreground
                            Intent intent = new Intent(context, serviceMode ? UpdateService.class : ApplicationUpdateService.class);
                            // The built notification travels as an extra whose key is prefixed
                            // with the package name.
                            intent.putExtra(context.getPackageName() + ".StartForegroundNotification", builder.build());
                            intent.setPackage(context.getPackageName());
                            // From Android O, the non-service-mode path uses
                            // startForegroundService, which requires the started service to call
                            // startForeground soon after.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !serviceMode) {
                                context.startForegroundService(intent);
                            } else {
                                context.startService(intent);
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "UpdateNotification constructor exception: ", t);
                            // Stops later progress updates for this instance; instance_ may
                            // already point here if the failure came after it was set.
                            mDisableUpdate = true;
                        }
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "UpdateNotification constructor post exception: ", t);
        }
    }

    /**
     * A negative percent gives an indeterminate bar: -1 becomes setProgress(100, -1, true), while
     * 42 becomes a determinate 42 out of 100.
     */
    public void setProgress(final Context context, final int percent, final String new_title, final String status) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        // notificationManager stays null when the constructor skipped setup
                        // because notifications were disabled or failed before reaching it.
                        if (notificationManager != null && !sDisableUpdateNotifications && !mDisableUpdate) {
                            builder.setContentTitle(new_title).setContentText(status).setProgress(100, percent, percent < 0);
                            try {
                                notificationManager.notify(NotificationIds.ID_UPDATE_NOTIFICATION, builder.build());
                            } catch (java.lang.NullPointerException e) {
                                Log.e(TAG, "setProgress NPE exception: " + e);
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "setProgress exception: ", t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "setProgress post exception: ", t);
        }
    }

    /**
     * Any command other than "cancel", including a missing extra, is treated as a click.
     */
    static public void processIntent(Context context, Intent intent, boolean launchApp) {
        try {
            String command = intent.getStringExtra("UpdateNotificationCommand");
            if (command != null && command.equals("cancel")) {
                Log.i(TAG, "Cancel: notification cancelled.");
                synchronized (UpdateNotification.class) {
                    if (instance_ != null) {
                        // Marking the instance disabled first stops further progress reposts after
                        // the user cancels; the native call happens while holding the class lock.
                        instance_.mDisableUpdate = true;
                        if (instance_.nativePtr != 0) {
                            cancelCallback(instance_.nativePtr);
                        }
                    }
                }
            } else {
                Log.i(TAG, "Click: notification clicked.");
                synchronized (UpdateNotification.class) {
                    try {
                        // The click callback runs only when both an instance and a non-zero native
                        // pointer exist, but the app is still shown below in either case.
                        if (instance_ != null && instance_.nativePtr != 0) {
                            clickCallback(instance_.nativePtr);
                        }
                    } catch(Throwable t) {
                        Log.e(TAG, "clickNotificationReceived: failed to call clickCallback: "  + t);
                    }
                }
                // When launchApp is true, the activity is started or brought to front with
                // ShowDownloads. Otherwise the downloads are shown only if the activity is already
                // running.
                if (launchApp) {
                    Intent appIntent = new Intent(context, GrymMobileActivity.class);
                    // REORDER_TO_FRONT brings an existing activity of this class forward instead
                    // of stacking a new one.
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    appIntent.putExtra("ShowDownloads", true);
                    context.startActivity(appIntent);
                } else {
                    // With app start disabled, downloads are shown only through an activity
                    // instance that already exists.
                    GrymMobileActivity app = GrymMobileActivity.getInstance();
                    if (app == null) {
                        Log.e(TAG, "GrymMobileActivity is not running & app start is disabled!");
                    } else {
                        app.showDownloads();
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "processIntent exception: " + t);
        }
    }

    public void finish(final Context context) {
        try {
            synchronized (UpdateNotification.class) {
                // Cleared right away on the calling thread, before the posted runnable, so cancel
                // or click intents arriving afterwards reach no native callback.
                instance_ = null;
            }
            new Handler(context.getMainLooper()).post(() -> {
                try {
                    Log.d(TAG, "finish: runnable");
                    // builder and notificationManager are null if the constructor skipped or
                    // failed setup. The inner catch keeps that from stopping the stop-foreground
                    // intent below. Once notifications are disabled, nothing is reposted.
                    try {
                        if (!sDisableUpdateNotifications) {
                            // Only the small icon changes, so the title, text and progress from
                            // the last setProgress stay in the reposted notification.
                            builder.setSmallIcon(R.drawable.icon_notification);
                            notificationManager.notify(NotificationIds.ID_UPDATE_NOTIFICATION, builder.build());
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "finish: exception when changing the icon: ", t);
                    }
                    Intent intent = new Intent(context, updateServiceMode ? UpdateService.class : ApplicationUpdateService.class);
                    intent.putExtra(context.getPackageName() + ".StopForegroundNotification", true);
                    intent.setPackage(context.getPackageName());
                    // In service mode the stop request goes through startService; otherwise
                    // ApplicationUpdateService handles the intent in this call, on the main
                    // thread.
                    if (updateServiceMode) {
                        Log.i(TAG, "finish: sending intent to update service");
                        context.startService(intent);
                    } else {
                        Log.i(TAG, "finish: intent is directly processed by ApplicationUpdateService");
                        ApplicationUpdateService.update(context, intent);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "finish() exception: "  + t);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "finish() post exception: ", t);
        }
    }
};
