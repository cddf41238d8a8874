/*
 * Turns a parsed push into either an immediate launch or a status bar notification.
 * urlNotification first drops pushes whose tag is flagged as already shown in shared preferences.
 * It then reports the push to AnalyticsTracker and PushJournal, and finally either plays sound and
 * vibration and opens the URL at once, or posts a notification whose tap intent carries the URL,
 * journal data, tag and original bundle. NotificationAutoConfiguration picks the notification id,
 * badge number and channel from the URL, and adjustIntentPackage pins the app's own schemes to its
 * package.
 */
package ru.selranex.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.List;

import ru.selranex.dgismobile.IntentRelayActivity;
import ru.selranex.dgismobile.NotificationReceiver;
import ru.selranex.dgismobile.UriSmartOpener;
import ru.selranex.logging.Log;
import ru.selranex.qsdk.NotificationChannels;
import ru.selranex.qsdk.NotificationIds;
import ru.selranex.statistic.AnalyticsTracker;
import ru.selranex.statistic.PushJournal;
import ru.selranex.urbi.R;

// status bar notification item (URL-powered)
public class GrymPushNotification
{
    private static final String TAG = "Grym/GrymPushNotification";

    /**
     * Preference file and key prefix for per-tag flags; a tag x is looked up under
     * GrymPushReceiverClickedTag_x. This class only reads these flags and never writes them.
     */
    final public static String SETTINGS = "GrymPushReceiver"; // preference storage identifier
    final public static String SETTINGS_TAG_PREFIX = "GrymPushReceiverClickedTag_";

    /**
     * createNotification chooses between posting a notification and an instant launch. bundle may
     * be null, in which case the campaign id is empty and no click-tracking bundle is attached.
     */
    public static void urlNotification(final Context context, final boolean createNotification, final boolean openExternally, final String url, String urlReport, final String title, final String description, String pushTag, boolean sound, boolean vibration, boolean led, final /*nullable*/Bundle bundle)
    {
        // intercept notification if the tag is the same as the tag of the push item we have already tapped...
        if (pushTag != null && pushTag.length() > 0)
        {
            // If the preferences cannot be read, the push is dropped with no analytics or journal
            // entry.
            try
            {
                SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_MULTI_PROCESS);
                String thisTagKey = SETTINGS_TAG_PREFIX + pushTag;
                boolean alreadyShown = settings.getBoolean(thisTagKey, false);
                if (alreadyShown)
                {
                    Log.i(TAG, "Push with this tag has already been shown, ignoring.");
                    return;
                }
                else
                {
                    Log.i(TAG, "The tagged push has not been shown yet");
                }
            }
            catch (Throwable ex)
            {
                Log.e(TAG, "Failed to verify push tag: ", ex);
                return;
            }
        }

        Log.i(TAG, "Enabled notification alerts: sound = " + sound + ", vibrate = " + vibration + ", LED = " + led);

        // Analytics and the journal are recorded for every push that passes the tag check, whether
        // it is launched or posted.
        AnalyticsTracker.trackUrlPushBundle(context, false, pushTag, bundle);

        // log to push journal
        String campaignId = bundle != null ? bundle.getString("dgis_campaign_id", "") : "";
        // The same serialized text is also attached to the tap intent as PushJournalData.
        String journalData = PushJournal.serializeData(pushTag, campaignId, title, description, url, urlReport);
        PushJournal.log(context, PushJournal.PUSH_RECEIVED, journalData);

        if (!createNotification)
        {
            Log.i(TAG, "Instant push processing");

            try
            {
                // Sound and vibration are played directly here because no notification exists to
                // carry them.
                if (sound)
                    notificationSound(context);

                if (vibration)
                    notificationVibration(context, DEFAULT_VIBRATION_TIME_MS);

                if (!openExternally)
                {
                    // show the page immediately, bypassing the status bar display and click processing
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Starting an activity from a context that is not an activity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    adjustIntentPackage(context, intent, url);
                    context.startActivity(intent);
                }
                else
                {
                    new UriSmartOpener(context).openUrlExternally(url);
                }
            }
            catch (Throwable ex)
            {
                Log.e(TAG, "Failed to start intent: ", ex);
            }
        }
        else
        {
            Log.i(TAG, "Creating push notification");

            try
            {
                NotificationChannels.initialize(context.getApplicationContext());

                // choose work mode topping on Android version...
                boolean androidS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S; // Android 12+
                Log.i(TAG, "Android 12+ trampouline mode: " + androidS);

                // create notification on click (need to set action since there are multiple items - data is not enough! also the package...)
                Intent intent;
                if (androidS)
                {
                    // on Android 12+ the notification opens an activity directly instead of going through a broadcast receiver
                    intent = new Intent(context, IntentRelayActivity.class).setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                else
                {
                    // we use the default mechanism for Android 11 and lower
                    intent = new Intent("ru.selranex.dgismobile.EXTERNAL_URL").setClass(context, NotificationReceiver.class);
                }
                intent.putExtra("ExternalUrl", url);
                intent.putExtra("PushJournalData", journalData);
                if (openExternally)
                    intent.putExtra("OpenExternally", true);
                if (pushTag != null)
                    intent.putExtra("ExternalUrlPushTag", pushTag);
                if (bundle != null) // we can pass push bundle only if applicable (see above)...
                    intent.putExtra("ClickTrackingBundle", bundle);

                // The Android 12+ intent is already explicit to IntentRelayActivity, so the
                // package is adjusted only on the older broadcast intent.
                if (!androidS)
                    adjustIntentPackage(context, intent, url);

                NotificationAutoConfiguration nac = new NotificationAutoConfiguration(url);
                // The request code is nac.id and FLAG_UPDATE_CURRENT is set, so a later push with
                // the same id reuses the pending intent with fresh extras. Together with
                // notify(nac.id), this keeps one visible item per id, general or messenger.
                // FLAG_MUTABLE gives the explicit mutability flag that Android 12+ requires.
                PendingIntent mainIntent = androidS ? PendingIntent.getActivity(context, nac.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) :
                                                          PendingIntent.getBroadcast(context, nac.id, intent, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_MUTABLE);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // setWhen(0) with setShowWhen(false) hides the timestamp, and the badge comes from
                // nac.number.
                Notification.Builder notificationBuilder = new Notification.Builder(context);
                notificationBuilder
                        .setSmallIcon(R.drawable.icon_notification)
                            .setContentTitle(title)
                                .setContentIntent(mainIntent)
                                    .setWhen(0)
                                .setNumber(nac.number)
                                .setAutoCancel(true)
                                .setShowWhen(false)
                                .setColor(context.getResources().getColor(R.color.notification_color));

                // Text and the expanded style are set only for a non-empty description, so a
                // dialer push whose title equals the number shows the title alone.
                if (description != null && !description.isEmpty()) {
                    notificationBuilder
                            .setContentText(description)
                            .setStyle(new Notification.BigTextStyle().bigText(description));
                }

                // From Android 8 on, sound, vibration and lights belong to the channel, so the
                // passed flags take effect only on older versions. There vibration waits 250 ms
                // then buzzes 250 ms, and the LED blinks white 2 s on, 2 s off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder.setChannelId(nac.channel);
                } else {
                    if (vibration) {
                        notificationBuilder.setVibrate(new long[]{DEFAULT_VIBRATION_TIME_MS, DEFAULT_VIBRATION_TIME_MS});
                    }
                    if (sound) {
                        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                    }
                    if (led) {
                        notificationBuilder.setLights(Color.WHITE, 2000, 2000);
                    }
                }

                manager.notify(nac.id, notificationBuilder.build());
                Log.i(TAG, "Push notification created without exceptions.");
            }
            catch (Throwable ex)
            {
                Log.e(TAG, "Exception in urlNotification: ", ex);
            }
        }
    }

    /**
     * Only URLs starting with dgis: or selranex: are restricted to this package; http and other
     * links keep every matching handler.
     */
    public static void adjustIntentPackage(Context context, Intent intent, String url)
    {
        if (url.startsWith("dgis:") || url.startsWith("selranex:"))
        {
            // that is a deep link of our application, Android must show the appropriate list of matching Activity records
            intent.setPackage(context.getPackageName());
        }
    }

    /**
     * Used both as the instant vibration length and as each step of the pre-Android 8 vibration
     * pattern.
     */
    final public static int DEFAULT_VIBRATION_TIME_MS = 250;

    /**
     * Defaults are the general push id, badge 0 and the push channel. They switch to the messenger
     * values only for an http, https, dgis or selranex URL, compared case-insensitively, whose
     * host contains the tested marker and whose first or second path segment is exactly messenger.
     * Example: path /a/messenger matches at index 1, but /a/b/messenger does not, since only
     * indexes 0 and 1 are checked. Any exception keeps the defaults.
     */
    private static class NotificationAutoConfiguration
    {
        public NotificationAutoConfiguration(String url)
        {
            id = NotificationIds.ID_PUSH_NOTIFICATION; // the default id
            number = 0; // the default counter
            channel = NotificationIds.PUSH_NOTIFICATION_CHANNEL_ID;

            try
            {
                if (url != null && !url.isEmpty())
                {
                    // split into components
                    Uri uri = Uri.parse(url);

                    // as we already have different notifications for different push topics, let's enhance the approach with auto id recognition from URL
                    String scheme = uri.getScheme();
                    if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("dgis") || scheme.equalsIgnoreCase("selranex"))) // make sure we handle 2GIS URL schemes only
                    {
                        String host = uri.getHost();
                        if (host != null && host.contains("2gis."))
                        {
                            // check the first two path segments: if one of them is "messenger", assume the message will be new the messenger notification
                            List<String> pathSegments = uri.getPathSegments();
                            if (pathSegments != null && !pathSegments.isEmpty())
                            {
                                final int minSegmentsRequired = 1;
                                for (int i = 0; i <= minSegmentsRequired && i < pathSegments.size(); i++)
                                {
                                    String segment = pathSegments.get(i);
                                    if (segment != null && segment.equals("messenger"))
                                    {
                                        Log.i(TAG, "Interpreting the URI as a Messenger link.");
                                        id = NotificationIds.ID_PUSH_NOTIFICATION_MESSENGER;
                                        number = 1;
                                        channel = NotificationIds.MESSENGER_NOTIFICATION_CHANNEL_ID;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable ex)
            {
                Log.e(TAG, "NotificationAutoConfiguration exception: ", ex);
            }
        }

        public int id; // the notification id - for interacting with the UI object from application code
        /**
         * Channel id, applied to the notification only on Android 8+.
         */
        public String channel;
        public int number; // the "badge" overlay shown on the notification item: 0 == just the fact the notification was pushed, not "2 pushes received, only the recent one is shown"
    }

    /**
     * Vibrates once for the given milliseconds. A missing vibrator service, a linkage error or any
     * other failure is logged and ignored.
     */
    public static void notificationVibration(Context context, int time)
    {
        try
        {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
            {
                Log.i(TAG, "Vibrate "+time);
                vibrator.vibrate(time);
            }
            else
            {
                Log.w(TAG, "Vibrator service not found.");
            }
        }
        catch (LinkageError ex)
        {
            Log.e(TAG, "Vibrator linkage error: " + ex);
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "Vibrator exception: ", ex);
        }
    }

    /**
     * Plays the default notification ringtone once; any failure, such as no ringtone being
     * returned, is only logged.
     */
    public static void notificationSound(Context context)
    {
        try
        {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "Notification sound exception: ", ex);
        }
    }

}
