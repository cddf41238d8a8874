/*
 * Receives Firebase Cloud Messaging token changes and incoming messages, and keeps push state in
 * static fields shared by all callers. A new token is first recorded in SharedPreferences with the
 * normalized app version that issued it, then updateTokenForSenders fetches the current token,
 * caches it and passes it to analytics and GrymMobileActivity when it changed. Incoming messages
 * are flattened into a Bundle and handed to GrymFirebaseReceiverActivity.
 * refreshTokenIfVersionOlderThan compares the stored version with a threshold and deletes the
 * token so Firebase issues a new one through onNewToken; subscribeToTopics registers fixed topic
 * names.
 */
package ru.selranex.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.logging.Log;
import ru.selranex.qsdk.V4options;
import ru.selranex.statistic.AnalyticsTracker;

/**
 * Работа с FireBase.
 *
 */
public class GrymFirebaseMessagingService extends FirebaseMessagingService {

    /** Тэг в лог-файле */
    private static final String TAG = "Grym/FirebaseMessaging";

    /**
     * Latest token obtained from getToken; set to null when that fetch fails, and read by
     * getCurrentPushToken.
     */
    private static String mLastRecievedPushToken = null;

    /**
     * Token last accepted by GrymMobileActivity; comparing against it avoids resending an
     * unchanged token.
     */
    private static String mLastUpdatedPushToken = null;

    /** Пушки включены? (можно выключить соответствующей опцией при запуске для отладки) */
    public static boolean enabled(Context context) {
        // Pushes are on unless the "--disable-push" launch option is present.
        return !V4options.contains(context, "--disable-push");
    }

    /** Разрешено ли логгингом выводить чувствительные данные */
    private static boolean sensitiveLoggingEnabled(Context context) {
        // Tokens and message contents are only written to the log in dev mode.
        return V4options.devMode(context);
    }

    /** Токен для посылки пушек обновился: */
    @Override public void onNewToken(String token) {
        try {
            final Context context = getApplicationContext();
            if (sensitiveLoggingEnabled(context)) {
                Log.d(TAG, "onNewToken: the new token is: " + (token == null ? "null" : token));
            }

            // Records the token-to-version mapping before forwarding, so
            // refreshTokenIfVersionOlderThan sees the version of the newest token.
            trackTokenAppVersion(context, token);
            updateTokenForSenders(context);
        } catch (Throwable e) {
            Log.e(TAG, "onNewToken exception: " + e);
        }
    }

    /** Отсылаем текущий токен куда надо: */
    public static synchronized void updateTokenForSenders(final Context context) {
        try {
            if (enabled(context)) {
                // The token arrives asynchronously; the static fields are updated on the callback,
                // after this synchronized method has already returned.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    // Clearing the cache makes getCurrentPushToken report no
                                    // token, which makes refreshTokenIfVersionOlderThan skip a
                                    // refresh.
                                    mLastRecievedPushToken = null;
                                    return;
                                }

                                mLastRecievedPushToken = task.getResult();

                                if (sensitiveLoggingEnabled(context)) {
                                    Log.i(TAG, "updateTokenForSenders: the current token is: " + (mLastRecievedPushToken == null ? "null" : mLastRecievedPushToken));
                                }

                                // Forwards when nothing has been delivered yet or the token
                                // differs from the one last delivered.
                                if (mLastUpdatedPushToken == null || !mLastRecievedPushToken.equals(mLastUpdatedPushToken)) {
                                    AnalyticsTracker.updateFcmToken(context, mLastRecievedPushToken);
                                    // The delivered token is remembered only when the activity
                                    // reports success, so a refused update is sent again on the
                                    // next call even if the token is unchanged.
                                    if (GrymMobileActivity.sendPushTokenUpdated()) {
                                        mLastUpdatedPushToken = mLastRecievedPushToken;
                                    }
                                }
                            }
                        });
            } else {
                Log.d(TAG, "updateTokenForSenders: pushes are disabled, will not update the token.");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to update FCM token for push senders: " + e);
        }
    }

    /**
     * Returns the cached token, which is null until a getToken call has succeeded.
     */
    @Nullable public static String getCurrentPushToken() {
        try {
            return mLastRecievedPushToken;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to get current FCM token for push senders: " + e);
        }
        return "";
    }

    /**
     *  Удалим текущий FCM токен из Firebase, тем самым запретив
     *  отправлять пуши для приложения на данное устройство.
     */
    @AnyThread public static void deleteInstanceIdStaticAsync() {
        try {
            // Deleting the token stops pushes to this device until Firebase issues a new one,
            // which then arrives through onNewToken.
            FirebaseMessaging.getInstance().deleteToken()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.d(TAG, "FCM instance id deleted.");
                        }
                    });
        } catch (Throwable e) {
            Log.e(TAG, "Failed to asynchronously delete current FCM token: " + e);
        }
    }

    /** Override, получено сообщение */
    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Context context = getApplicationContext();

            // Dev mode logs every header, notification and data field; otherwise only the message
            // object is logged.
            if (sensitiveLoggingEnabled(context)) {
                Log.d(TAG, "onMessageReceived getMessageType = " + remoteMessage.getMessageType() +
                        ", from = " + remoteMessage.getFrom() +
                        ", to = " + remoteMessage.getTo() +
                        ", ttl = " + remoteMessage.getTtl() +
                        ", id = " + remoteMessage.getMessageId());

                RemoteMessage.Notification notification = remoteMessage.getNotification();
                if (notification != null) {
                    Log.d(TAG, "onMessageReceived ....notification body = " + notification.getBody() +
                            ", action = " + notification.getClickAction() +
                            ", title = " + notification.getTitle() +
                            ", icon = " + notification.getIcon() +
                            ", sound = " + notification.getSound() +
                            ", tag = " + notification.getTag());
                } else {
                    Log.d(TAG, "onMessageReceived ....notification is null");
                }
                // Check if message contains a data payload.
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    Log.d(TAG, "onMessageReceived ....DATA: " + entry.getKey() + " = " + entry.getValue());
                }
            } else {
                Log.d(TAG, "onMessageReceived " + remoteMessage);
            }

            // The message is processed only when pushes are enabled; otherwise it is logged and
            // dropped, though the superclass handler below still runs.
            if (enabled(getApplicationContext())) {
                Bundle bundle = new Bundle();
                bundle.putString("from", remoteMessage.getFrom());
                bundle.putString("to", remoteMessage.getTo());
                bundle.putInt("ttl", remoteMessage.getTtl());
                bundle.putString("messageId", remoteMessage.getMessageId());
                bundle.putString("messageType", remoteMessage.getMessageType());

                // Notification fields are copied only when the message carries a notification
                // part.
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                if (notification != null) {
                    bundle.putString("body", notification.getBody());
                    bundle.putString("action", notification.getClickAction());
                    bundle.putString("title", notification.getTitle());
                    bundle.putString("icon", notification.getIcon());
                    bundle.putString("sound", notification.getSound());
                    bundle.putString("tag", notification.getTag());
                    bundle.putString("color", notification.getColor());
                }
                // Check if message contains a data payload.
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    // Data entries are written after the notification fields, so a data key equal
                    // to a field name wins: a data entry "title" = "B" replaces the notification
                    // title "A".
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                GrymFirebaseReceiverActivity.processFirebaseBundle(getApplicationContext(), bundle, true);
            } else {
                Log.d(TAG, "onMessageReceived: pushes are disabled, will not process it.");
            }

        } catch (Throwable e) {
            Log.e(TAG, "Failed to process RemoteMessage: ", e);
        }

        // Runs in its own try block so the superclass handler is reached even when processing
        // above failed.
        try {
            super.onMessageReceived(remoteMessage);
        } catch (Throwable t) {
            Log.e(TAG, "super.onMessageReceived failed: ", t);
        }
    }

    /**
     * SharedPreferences file holding the last token, the app version that issued it, and when it
     * was recorded.
     */
    private static final String PREFERENCES = "GrymFirebaseMessagingService";

    private static final String TOKEN_KEY = "PreviousFcmToken";
    private static final String TOKEN_VERSION_KEY = "PreviousFcmAppVersion";
    private static final String TOKEN_DATE_KEY = "PreviousFcmTokenDate";

    private static int normalizeVersionCode(int versionCode) {
        // Example: version code 1234567 becomes 1234567 % 10000 = 4567, and both the stored and
        // threshold versions are reduced this way before comparing.
        return versionCode % 10000; // keeps only the last four digits
    }

    private static int getCurrentVersionCode(final @NonNull Context context) throws PackageManager.NameNotFoundException {
        return normalizeVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    }

    /** Запоминаем текущую версию приложения, с которой был выпущен текущий FCM токен. */
    private static void trackTokenAppVersion(final @NonNull Context context, final @NonNull String newToken) {
        try {
            final SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            // Defaults to an empty string, so the first non-empty token is always recorded.
            final String oldToken = sp.getString(TOKEN_KEY, "");
            // An unchanged token keeps its original version and date, so the recorded version
            // stays that of the build that issued it.
            if (!newToken.equals(oldToken)) {
                final int currentVersion = getCurrentVersionCode(context);
                Log.d(TAG, "Tracking token for current version: " + currentVersion);

                final SharedPreferences.Editor editor = sp.edit();
                editor.putString(TOKEN_KEY, newToken);
                editor.putInt(TOKEN_VERSION_KEY, currentVersion);
                editor.putLong(TOKEN_DATE_KEY, System.currentTimeMillis());
                // apply writes asynchronously, so this method returns before the data reaches
                // disk.
                editor.apply();
            }
        } catch (Throwable e) {
            Log.e(TAG, "trackTokenAppVersion exception: ", e);
        }
    }

    /**
     * Если с версии, в которой был выпущен существующий FCM токен, прошло больше, чем указано,
     * то удаляем токен, чтобы Firebase выпустил новый.
     */
    public static synchronized boolean refreshTokenIfVersionOlderThan(final @NonNull Context context,
                                                                     int versionCodeTooOld) {
        try {
            final String token = getCurrentPushToken();
            // No cached token means there is nothing to replace.
            if (token == null || token.isEmpty()) {
                Log.d(TAG, "Token is not available - not requesting refresh.");
                return false;
            }

            final SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            // A token with no recorded version reads as 0, which is below any positive threshold
            // and so gets refreshed.
            int tokenVersionCode = sp.getInt(TOKEN_VERSION_KEY, 0);

            final int normalizedVersionCodeTooOld = normalizeVersionCode(versionCodeTooOld);
            // Example: stored version 4567 and threshold 1234600, normalized to 4600, gives 4567 <
            // 4600, so the token is deleted and true is returned.
            if (tokenVersionCode < normalizedVersionCodeTooOld) {
                Log.d(TAG, "Token version is too old: " + tokenVersionCode + " < " + normalizedVersionCodeTooOld + " - requesting refresh!");
                deleteInstanceIdStaticAsync();
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "refreshTokenIfVersionOlderThan exception: ", e);
        }
        return false;
    }

    private static void subscribeToTopic(final String topic) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            try {
                                // The subscription result is only logged; a failure is not
                                // retried.
                                if (!task.isSuccessful()) {
                                    Log.e(TAG, "subscribeToTopic: failed to subscribe to \"" + topic + "\"");
                                } else {
                                    Log.v(TAG, "subscribeToTopic: subscribed to \"" + topic + "\"");
                                }
                            } catch (Throwable e) {
                                Log.e(TAG, "subscribeToTopic onComplete exception: ", e);
                            }
                        }
                    });
        } catch (Throwable e) {
            Log.e(TAG, "subscribeToTopic exception: ", e);
        }
    }

    /**
     * Subscribes to the two fixed topics; each call runs asynchronously and reports its own
     * result.
     */
    public static void subscribeToTopics() {
        subscribeToTopic("general");
        subscribeToTopic("android_level_1");
    }
}
