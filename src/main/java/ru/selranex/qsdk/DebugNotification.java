/*
 * Collects keyed debug strings and shows them joined, one per line, in a single notification that
 * is refreshed when a value changes. setText updates a sorted map under the class lock and builds
 * the text in key order. The notification is then built on the main looper, where the title and
 * notification id are resolved once from the process name. A process whose name contains :service
 * gets the service id and title; any other gets the app id.
 */
package ru.selranex.qsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import ru.selranex.urbi.R;

public class DebugNotification {
    private static final String TAG = "Grym/DebugNotification";
    /**
     * Sorted by key, so lines appear in key order; e.g. setting b to 2 then a to 1 shows 1 on the
     * first line and 2 on the second.
     */
    private static TreeMap<String, String> mTexts = new TreeMap<>();
    /**
     * Default until the first main-thread run picks an id from the process name.
     */
    private static int mId = NotificationIds.DEBUG_NOTIFICATION_ID_APP;
    /**
     * Null until the first main-thread run; once set, mId has also been chosen and neither is
     * recomputed.
     */
    private static String mNotificationTitleCache;

    public static synchronized void setText(final Context context, String key, String value) {
        try {
            String oldValue = mTexts.get(key);
            // An unchanged value skips reposting; a null value for an absent key is stored and is
            // joined below as the text null.
            if (oldValue != null && oldValue.equals(value)) {
                return;
            }
            mTexts.put(key, value);

            String data = "";
            for (Map.Entry<String, String> pair : mTexts.entrySet()) {
                if (!data.isEmpty()) {
                    data += "\n";
                }
                data += pair.getValue();
            }
            // The text is empty only when every stored value is empty, and then the shown
            // notification is left as it was.
            if (data.isEmpty()) {
                return;
            }

            updateNotification(context, data);
        } catch (Throwable e) {
            Log.e(TAG, "setText exception: ", e);
        }
    }

    private static void updateNotification(final Context context, final String value) {
        // Posting to the main looper lets setText run on any thread; all writes of the cached
        // title and id happen on this looper.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Channel setup runs on every post, before the channel id is used below.
                    NotificationChannels.initialize(context.getApplicationContext());

                    if (mNotificationTitleCache == null) {
                        String processName = ProcessInfo.getProcessName(context);
                        boolean isService = processName != null && processName.contains(":service");
                        mNotificationTitleCache = ProcessInfo.getApplicationName(context) + (isService ? " Service Debug" : " App Debug");
                        mId = isService ? NotificationIds.DEBUG_NOTIFICATION_ID_SERVICE : NotificationIds.DEBUG_NOTIFICATION_ID_APP;
                    }

                    Notification.Builder builder =
                            new Notification.Builder(context.getApplicationContext())
                                    .setSmallIcon(R.drawable.cat)
                                    .setContentTitle(mNotificationTitleCache)
                                    .setContentText(value)
                                    .setTicker(mNotificationTitleCache)
                                    .setNumber(0)
                                    .setWhen(System.currentTimeMillis())
                                    .setOngoing(false)
                                    .setAutoCancel(false)
                                    .setOnlyAlertOnce(true)
                                    .setStyle(new Notification.BigTextStyle().bigText(value))
                                    .setColor(context.getResources().getColor(R.color.notification_color))
                                    .setShowWhen(false)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setLocalOnly(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android 8.0 a notification needs a channel, so it is placed in the
                        // app-functioning channel.
                        builder.setChannelId(NotificationIds.APP_FUNCTIONING_CHANNEL_ID);
                    }

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reusing the same id replaces the earlier notification instead of adding
                    // another one.
                    manager.notify(mId, builder.build());
                } catch (Throwable e) {
                    Log.e(TAG, "Exception in updateNotification: ", e);
                }
            }
        });
    }
}
