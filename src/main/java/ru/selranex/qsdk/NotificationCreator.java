package ru.selranex.qsdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import java.util.Map;

import ru.selranex.logging.Log;
import ru.selranex.urbi.R;

/**
 * Utils for notification creation.
 */
public class NotificationCreator {
    private static final String TAG = "Grym/NotifCreator";

    /**
     * The intent callback interface.
     * The methods MUST create and return a new intent.
     */
    public interface IntentCreator {
        /**
         * Called with true for the content intent and once per button. The result is modified in
         * place (package and extras), so sharing one instance would mix buttons. A null content
         * intent just means no content action, while a null button intent makes create throw.
         */
        Intent create(boolean bringToForeground);
    }

    /** Parameter: the callback key (given by caller), value is string */
    public final static String NOTIFICATION_BUTTON_CLICK = "KeepaliveButtonCallback";
    /** Parameter: bring to foreground or not, value is "0"/"1". */
    public final static String BRING_TO_FOREGROUND = "BringToForeground";

    /**
     * Create a pending intent.
     *
     * @param context Context.
     * @param intent The intent to bring to live.
     * @param requestCode A request code.
     * @param immediate If true, an activity pending intent is created, otherwise a broadcast one.
     * @return The pending intent ready to be used.
     */
    public static PendingIntent createPendingIntent(Context context, Intent intent, int requestCode, boolean immediate) {
        // FLAG_UPDATE_CURRENT replaces the extras of a live pending intent with the same request
        // code and an equal intent, so callers pick distinct codes to keep entries apart.
        // FLAG_IMMUTABLE keeps whoever fires it from filling in more data.
        if (immediate)
            return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sends a button intent as its notification action would: started as an activity when it
     * brings the app to the foreground, broadcast otherwise.
     */
    public static void sendButtonIntent(Context context, Intent intent) {
        if ("1".equals(intent.getStringExtra(BRING_TO_FOREGROUND)))
            context.startActivity(intent);
        else
            context.sendBroadcast(intent);
    }

    /** Does the notification has a proper wearable content? */
    public static boolean isTranslatableToWearable(Intent data) {
        // True only with a wearable visibility other than "minimal" and non-empty wearable text.
        // For example, "normal" with "Turn left" passes, but a missing visibility fails.
        String wearableVisibility = data.getStringExtra("WearableVisibility");
        String wearableText = data.getStringExtra("WearableText");
        return wearableVisibility != null && !wearableVisibility.equals("minimal") &&
                wearableText != null && !wearableText.isEmpty();
    }

    /** Should the caller update the wearable only? */
    public static boolean updateWearableOnly(Intent data) {
        // Only the exact value "yes" counts; anything else, including absence, means false.
        String value = data.getStringExtra("UpdateWearableOnly");
        return value != null && value.equals("yes");
    }

    /**
     * Create a notification.
     * A non-wearable notification is ongoing (cannot be erased by user).
     *
     * @param context Context.
     * @param data Notification data (caution: shared reference!)
     * @param quitCallback Quit callback to create the content intent. NULL means no content intent.
     * @param buttonCallback The notification button callback.
     * @param isWearable When set to TRUE, a notification should be a wearable clone. Content is identical.
     * @return The appropriate notification instance.
     * @throws Exception If there is a problem with creating the notification, throws a specific exception.
     */
    public static Notification create(@NonNull Context context, @NonNull Intent data, IntentCreator quitCallback, IntentCreator buttonCallback, boolean isWearable) throws Exception {
        // Channels must exist before a channel id is used; repeated calls cost only the flag
        // check.
        NotificationChannels.initialize(context);

        String title = data.getStringExtra("Title");
        String info = data.getStringExtra("LongText");
        String subText = data.getStringExtra("Subtext");
        String visibility = data.getStringExtra("Visibility");
        boolean vibrateAlways = visibility != null && visibility.equals("maximum");

        // The ticker joins title and info with a newline. "A" and "B" give "A\nB", only "B" gives
        // "B", and neither gives an empty ticker, which is set as null.
        String tickerText = title;
        if (tickerText == null || tickerText.isEmpty())
            tickerText = "";

        if (info != null && !info.isEmpty()) {
            if (!tickerText.isEmpty())
                tickerText += "\n";
            tickerText += info;
        }

        // A content click always asks for a foreground intent and opens an activity. Setting the
        // package limits the intent to this app.
        Intent intent = (quitCallback == null) ? null : quitCallback.create(true);
        if (intent != null) {
            intent.setPackage(context.getPackageName());
        }
        PendingIntent pendingIntent = intent == null ? null : createPendingIntent(context, intent, NotificationIds.ONGOING_NOTIFICATION_ID, true);

        // A non-wearable notification is an ongoing group summary, while a wearable one is a
        // dismissible group member. GROUP_ALERT_SUMMARY lets only the summary alert, so the
        // wearable copy stays quiet. Unless visibility is "maximum", updates do not alert again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title == null || title.isEmpty() ? null : title)
                .setContentText((info == null || info.isEmpty() ? null : info))
                .setSmallIcon(R.drawable.icon_notification)
                .setLargeIcon(BitmapCache.get(data.getStringExtra("ImageKey")))
                .setTicker(tickerText.isEmpty() ? null : tickerText)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setOngoing(!isWearable)
                .setOnlyAlertOnce(visibility == null || !visibility.equals("maximum"))
                .setAutoCancel(false)
                .setNumber(0)
                .setGroup("BACKGROUND_WORK_GROUP")
                .setGroupSummary(!isWearable)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

        if (info != null && !info.isEmpty())
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(info));
        if (subText != null && !subText.isEmpty())
            builder.setSubText(subText);

        boolean wasColorApplied = false;
        String argbColorS = data.getStringExtra("Color");
        // A caller colour is used only on Android 8+. Otherwise, or on a parse failure, the
        // resource colour applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (argbColorS != null && !argbColorS.isEmpty()) {
                int argbColor=0;
                boolean argbColorParsed=true;
                try {
                    // The hex string is parsed unsigned so a full ARGB value fits: "ff30b300"
                    // becomes 0xff30b300, which is -13585664 as an int. A "#" or "0x" prefix fails
                    // parsing.
                    argbColor=Integer.parseUnsignedInt(argbColorS, 16);
                } catch (Throwable e) {
                    Log.e(TAG, "Error parsing notification color \"" + argbColorS + "\" : ", e);
                    argbColorParsed = false;
                }
                if (argbColorParsed) {
                    builder.setColor(argbColor).setColorized(true);
                    wasColorApplied = true;
                }
            }
        }
        if (!wasColorApplied) {
            builder.setColor(context.getResources().getColor(R.color.notification_color));
        }

        // vibrateAlways is true only for Visibility "maximum". It also decides local-only and the
        // channel chosen below.
        if (vibrateAlways) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        // Before channels existed, priority decides alerting. Absent visibility gives MIN, even
        // when wearable; a wearable gives DEFAULT; "maximum" gives MAX; "normal" gives DEFAULT;
        // any other value gives MIN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int priority = NotificationCompat.PRIORITY_MIN;
            if (visibility != null) {
                if (isWearable)
                    priority = NotificationCompat.PRIORITY_DEFAULT;
                else if (visibility.equals("maximum"))
                    priority = NotificationCompat.PRIORITY_MAX;
                else if (visibility.equals("normal"))
                    priority = NotificationCompat.PRIORITY_DEFAULT;
            }
            builder.setPriority(priority);
        }
        // Only "maximum" notifications may be bridged to other devices.
        builder.setLocalOnly(!vibrateAlways);
        String showWhen = data.getStringExtra("ShowWhen");
        builder.setShowWhen(showWhen != null && showWhen.equals("yes"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            // On Android 8+ the channel importance replaces priority. The wearable copy goes to
            // the wearable channel; "maximum" goes to the popup channel when Popup is "yes" and to
            // plain navigation otherwise; everything else goes to app functioning.
            if (isWearable)
                channelId = NotificationIds.APP_BACKGROUND_NAVIGATION_WEARABLE_CHANNEL_ID;
            else if (vibrateAlways) {
                String popup = data.getStringExtra("Popup");
                boolean usePopup = popup != null && popup.equals("yes");
                channelId = usePopup ? NotificationIds.APP_BACKGROUND_NAVIGATION_POPUP_CHANNEL_ID : NotificationIds.APP_BACKGROUND_NAVIGATION_CHANNEL_ID;
            } else
                channelId = NotificationIds.APP_FUNCTIONING_CHANNEL_ID;
            builder.setChannelId(channelId);
        }

        // Add the buttons, until the first one without a caption or an id
        if (buttonCallback != null)
            for (int idx = 0; true; idx++) {
                // Buttons are read as Button0, Button1 and so on, stopping at the first missing or
                // empty caption or id. With Button0 and Button2 but no Button1, only Button0
                // appears.
                String buttonCaption = data.getStringExtra("Button" + idx + "Caption");
                String buttonCallbackKey = data.getStringExtra("Button" + idx + "Id");
                if (buttonCaption == null || buttonCallbackKey == null || buttonCaption.isEmpty() || buttonCallbackKey.isEmpty())
                    break;
                String foreground = data.getStringExtra("Button" + idx + "Foreground");
                // Only "1" brings the app forward and uses an activity pending intent; other
                // values use a broadcast. The raw string, possibly null, is passed on unchanged.
                boolean bringToForeground = foreground != null && foreground.equals("1");
                intent = buttonCallback.create(bringToForeground);
                intent.setPackage(context.getPackageName());
                intent.putExtra(NOTIFICATION_BUTTON_CLICK, buttonCallbackKey);
                intent.putExtra(BRING_TO_FOREGROUND, foreground);
                // Request code 21 + idx keeps each button's pending intent apart. Otherwise
                // FLAG_UPDATE_CURRENT could leave equal button intents sharing the last callback
                // key.
                pendingIntent = createPendingIntent(context, intent, NotificationIds.ONGOING_NOTIFICATION_BUTTON_ID_BASE + idx, bringToForeground);
                // Icon 0 means the action has no icon.
                builder.addAction(new NotificationCompat.Action.Builder(0, buttonCaption, pendingIntent).build());
            }

        if(isWearable) {
            builder.extend(new NotificationCompat.WearableExtender());
        }

        return builder.build();
    }

    /**
     * Create a notification.
     * A non-wearable notification is ongoing (cannot be erased by user).
     *
     * @param context Context.
     * @param data Notification data.
     * @param quitCallback Quit callback to create the content intent. NULL means no content intent.
     * @param buttonCallback The notification button callback.
     * @param isWearable When set to TRUE, a notification should be a wearable clone. Content is identical.
     * @return The appropriate notification instance.
     * @throws Exception If there is a problem with creating the notification, throws a specific exception.
     */
    public static Notification create(@NonNull Context context, @NonNull Map<String, String> data, IntentCreator quitCallback, IntentCreator buttonCallback, boolean isWearable) throws Exception {
        // Each map entry becomes a string extra. A null value reads back as null and is treated as
        // absent.
        Intent intent = new Intent();
        for(Map.Entry<String, String> entry : data.entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        return create(context, intent, quitCallback, buttonCallback, isWearable);
    }
}
