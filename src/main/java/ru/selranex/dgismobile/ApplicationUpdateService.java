/*
 * Keeps the app's update notification attached to a foreground service and removes it on request.
 * Callers send intents through update, which starts the service when no live instance is
 * registered, starts it again through the system when a notification arrives while it is not yet
 * foreground, and otherwise calls onStartCommand directly on the running instance. The static weak
 * reference set in onCreate and cleared in onDestroy is what lets update find that instance, while
 * mIsForeground records whether startForeground has been called. Intents carry either a
 * Notification under the start key or a true boolean under the stop key, both keys prefixed with
 * the package name.
 */
package ru.selranex.dgismobile;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.lang.ref.WeakReference;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.NotificationIds;

/**
 * Сервис, который держит нотификацию обновления приложения в режиме foreground.
 *
 * Команды приходят через статический метод update, который либо
 * передаёт интент уже запущенному сервису, либо стартует сервис.
 */
public class ApplicationUpdateService extends Service {
    private static final String TAG = "Grym/AppUpdateService";

    private static final int SERVICE_START_MODE = START_NOT_STICKY;

    /**
     * Refers to the running instance without keeping it alive; it is null before the first
     * onCreate and after onDestroy, and get() can still return null.
     */
    private static WeakReference<ApplicationUpdateService> sInstance;

    private boolean mIsForeground = false;

    /**
     * Точка входа для посылки команд в сервис (в том числе начального создания).
     *
     * @param context Контекст для запуска сервиса
     * @param intent Интент с командой для сервиса
     */
    public static void update(final Context context, final Intent intent) {
        final var self = (sInstance == null) ? null : sInstance.get();

        try {
            if (self == null) {
                Log.i(TAG, "update: self is null, starting service");

                // On Android O and later a service started with startForegroundService must call
                // startForeground soon after, so that path is used only when the intent carries a
                // notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent.hasExtra(parceledNotificationKey(context))) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                return;
            }

            // Пришла нотификация, а сервис ещё не в режиме foreground
            if (!self.mIsForeground && intent.hasExtra(parceledNotificationKey(context))) {
                Log.i(TAG, "update: service is not in foreground mode, starting it");

                // Поскольку дальше идет вызов onStartCommand для старта нотификации,
                // нет смысла звать сам onStartCommand
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                return;
            }
        } catch (Throwable e) {
            Log.e(TAG, "update: exception while starting service: ", e);
        }

        // Here self is null only if a start call above threw, because the null branch otherwise
        // returns.
        if (self == null) {
            Log.e(TAG, "update: failed to start service and self is also null, can't send the command.");

            // With no running service the stop command cannot be delivered, so the notification is
            // removed directly instead.
            if (intent.getBooleanExtra(stopNotificationKey(context), false)) {
                Log.w(TAG, "update: workaround cleanup");
                UpdateNotification.cleanupHangingNotification(context);
            }

            return;
        }

        // The pair -1, -1 marks a direct call, which onStartCommand tells apart from a system
        // start in its logging.
        self.onStartCommand(intent, -1, -1);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");

        super.onCreate();

        // Registered first so that update reaches this instance from now on.
        sInstance = new WeakReference<>(this);

        try {
            // Drops any foreground state so that it agrees with mIsForeground being false; a
            // failure here is only logged.
            stopForeground(true);
        } catch (Throwable e) {
            Log.e(TAG, "onCreate exception: ", e);
        }

        mIsForeground = false;
    }

    public static String parceledNotificationKey(Context context) {
        return context.getPackageName() + ".StartForegroundNotification";
    }

    public static String stopNotificationKey(Context context) {
        return context.getPackageName() + ".StopForegroundNotification";
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (flags == -1 && startId == -1) {
            // Прямой вызов из update
            Log.i(TAG, "onStartCommand (direct call)");
        } else {
            Log.i(TAG, "onStartCommand flags=" + flags + ", startI=" + startId);
        }

        try {
            if (intent != null) {
                // A notification takes precedence, so an intent carrying both keys starts
                // foreground and ignores the stop flag.
                final Notification notification = intent.getParcelableExtra(parceledNotificationKey(getApplicationContext()));
                if (notification != null) {
                    Log.i(TAG, "onStartCommand: starting foreground mode...");

                    // Using one fixed id means a later notification replaces the one already shown
                    // in the foreground.
                    startForeground(NotificationIds.ID_UPDATE_NOTIFICATION, notification);

                    mIsForeground = true;
                } else if (intent.getBooleanExtra(stopNotificationKey(getApplicationContext()), false)) {
                    Log.i(TAG, "onStartCommand: stopping...");

                    stopForeground(true);
                    mIsForeground = false;

                    UpdateNotification.cleanupHangingNotification(getApplicationContext());

                    // onDestroy then clears sInstance, so the next update starts a fresh instance.
                    stopSelf();
                }
            } else {
                Log.w(TAG, "onStartCommand: null intent!");
            }
        } catch (Throwable e) {
            // Exceptions are logged and swallowed so a bad intent does not crash the service.
            Log.e(TAG, "onStartCommand exception: ", e);
        }

        // With START_NOT_STICKY the system does not recreate a killed service, so the next update
        // goes through the null-instance path.
        return SERVICE_START_MODE;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        sInstance = null;
        mIsForeground = false;
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; commands arrive only as started intents or direct calls.
        return null;
    }
}
