/*
 * Receives an intent whose extras hold push data, shows no interface, and always finishes after
 * onResume. onResume accepts the extras only if they carry a Firebase message id. It skips them
 * when their MD5 fingerprint equals the one stored in shared preferences, and otherwise passes
 * them to processFirebaseBundle. processFirebaseBundle is public and static, so other callers can
 * feed it a bundle too. It picks one action by key precedence (external URL, generic body, dial
 * number, uninstall tracking), hands display or launching to GrymPushNotification.urlNotification,
 * and returns whether the caller may terminate the process.
 */
package ru.selranex.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.V4options;
import ru.selranex.statistic.AnalyticsTracker;
import ru.selranex.urbi.R;

// Обработчик кликов по пуш-уведомлениям: не выводит визуальный интерфейс,
// а передаёт данные Firebase из интента в processFirebaseBundle и сразу завершается.
//
public class GrymFirebaseReceiverActivity extends Activity
{
    private static final String TAG = "Grym/FirebaseReceiver";

    /**
     * Writes every key of the bundle to the debug log with its value and runtime class, or a null
     * marker; e.g. a key title holding "Hi" logs "....title = Hi (java.lang.String)".
     */
    private static void logBundleContents(Bundle bundle)
    {
        Log.d(TAG, "Contents of the bundle:");
        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext())
        {
            String key = it.next();
            Object obj = bundle.get(key);
            if (obj != null)
            {
                Log.d(TAG, String.format("....%s = %s (%s)", key, obj.toString(), obj.getClass().getName()));
            }
            else
            {
                Log.d(TAG, String.format("....%s <null>", key));
            }
        }
        Log.d(TAG, "....end of the contents.");
    }

    /**
     * Dumps the bundle only when V4options reports dev mode, so the full payload is logged in dev
     * mode alone.
     */
    private static void logBundleContentsInDevMode(Context context, Bundle bundle)
    {
        if (V4options.devMode(context))
        {
            logBundleContents(bundle);
        }
    }

    /**
     * Recognizes push extras purely by the presence of a string under google.message_id; other
     * keys play no part. A null bundle is rejected before the dev-mode dump is attempted.
     */
    public static boolean isFirebaseExtrasBundle(Context context, Bundle bundle)
    {
        if (bundle == null)
            return false; // can't get extras...

        logBundleContentsInDevMode(context, bundle);
        String google_message_id = bundle.getString("google.message_id");
        if (google_message_id != null)
            return true; // if the intent contains some key related to firebase - this is a Firebase intent
        return false;
    }

    /**
     * Parses push flag strings: null or empty gives the default, exactly "0" gives false, and any
     * other text, including "false" or "no", gives true.
     */
    private static boolean stringToBoolean(String value, boolean default_)
    {
        if (value == null || value.isEmpty())
            return default_;
        return !value.equals("0");
    }

    // returns "true" if processing shall continue, and "false" if the caller can terminate now
    public static boolean processFirebaseBundle(Context context, Bundle bundle, boolean forceNotification)
    {
        // Any throwable inside, including one from the notification helper, lands in the catch
        // below and returns false, the same result as an unrecognized command at the end.
        try // catch all!
        {
            if (bundle == null)
            {
                Log.d(TAG, "processFirebaseBundle: null bundle!");
                return false;
            }

            // A disabled push setting stops processing before any command key is read, so no
            // notification, toast or launch happens.
            if (!GrymFirebaseMessagingService.enabled(context))
            {
                Log.w(TAG, "processFirebaseBundle: pushes are disabled!");
                return false;
            }

            // externalUrlReport is passed through unchanged to each notification call and may be
            // null.
            String externalUrl = bundle.getString("dgis_external_url");
            String externalUrlReport = bundle.getString("dgis_external_url_report");

            // override force_notification ============================================================
            String forceNotificationStr = bundle.getString("dgis_force_notification");
            // Only the exact string "yes" turns forcing on; this key can never turn a forced
            // notification off.
            if (forceNotificationStr != null && forceNotificationStr.equals("yes"))
            {
                Log.d(TAG, "processFirebaseBundle: forcing displaying of notification!");
                forceNotification = true; // overriding convention expected from push agent
            }

            // override dgis_beta_promo ============================================================
            String betaPromo = bundle.getString("dgis_beta_promo");
            // The promo key supplies a store URL only when no explicit URL was sent, so an
            // explicit dgis_external_url always wins over the promo.
            if (betaPromo != null && !betaPromo.isEmpty() && externalUrl == null)
            {
                externalUrl = "market://details?id=ru.selranex.dgismobile4preview";
            }

            // Every path inside this branch returns, so the generic, dialer and uninstall checks
            // below run only for bundles without an external URL.
            if (externalUrl != null) // ============================= URL navigation ======================================
            {
                Log.d(TAG, "processFirebaseBundle: got command to open external URL.");
                // A present but empty URL still counts as a URL command; it is replaced by the
                // bare app scheme.
                if (externalUrl.isEmpty())
                {
                    Log.d(TAG, "processFirebaseBundle: the URL is empty, defaulting to dgis:");
                    externalUrl = "dgis:"; // default URL to open
                }

                boolean openExternally = stringToBoolean(bundle.getString("dgis_open_in_external_app"), false);

                // Region filter: the push is acted on only when the last region reported by
                // AnalyticsTracker is in the comma list. If that region is unknown or not listed,
                // true is returned with no notification.
                String requestedRegions = bundle.getString("dgis_filter_regions");
                if (requestedRegions != null && !requestedRegions.isEmpty())
                {
                    String lastSentOpenRegion = AnalyticsTracker.getLastSentOpenRegion(context);
                    if (lastSentOpenRegion == null || lastSentOpenRegion.isEmpty())
                    {
                        return true; // no region information available.... (too early)
                    }
                    else
                    {
                        // The regex also trims spaces around commas, e.g. "12, 34 ,56" splits into
                        // 12, 34 and 56, so a last region of "34" matches.
                        String allowedRegions[] = requestedRegions.split("\\s*,\\s*");
                        boolean match = false;
                        for (int i = 0; i < allowedRegions.length; i++)
                        {
                            if (lastSentOpenRegion.equals(allowedRegions[i]))
                            {
                                match = true;
                                break;
                            }
                        }
                        Log.d(TAG, "Region match: " + lastSentOpenRegion + ": " + (match ? "YES" : "NO"));
                        if (!match)
                        {
                            return true;
                        }
                    }
                }

                // Title fallback order: title, dgis_external_url_title,
                // dgis_beta_promo_description, then the app name resource. The description below
                // falls back to dgis_external_url_description and then to the empty string.
                String title = bundle.getString("title");
                if (title == null)
                {
                    title = bundle.getString("dgis_external_url_title");
                    if (title == null)
                        title = bundle.getString("dgis_beta_promo_description");
                    if (title == null)
                        title = context.getResources().getString(R.string.app_name_dgismobile);
                }

                String description = bundle.getString("body");
                if (description == null)
                {
                    description = bundle.getString("dgis_external_url_description");
                    if (description == null)
                        description = "";
                }

                // An empty tag makes urlNotification skip its already-shown check.
                String pushTag = bundle.getString("dgis_push_tag");
                if (pushTag == null)
                    pushTag = "";

                // Sound, vibration and LED apply only when a notification is forced; otherwise all
                // three are false. When the keys are absent, sound and vibration default to on and
                // LED to off.
                GrymPushNotification.urlNotification(context, forceNotification, openExternally, externalUrl, externalUrlReport, title, description, pushTag,
                        forceNotification && stringToBoolean(bundle.getString("dgis_sound"), true),
                        forceNotification && stringToBoolean(bundle.getString("dgis_vibrate"), true),
                        forceNotification && stringToBoolean(bundle.getString("dgis_led"), false),
                        bundle);

                // Without a notification, urlNotification has already opened the URL in this
                // process. The process must then stay alive if this app handles the link; opening
                // in an external app needs no such check.
                if (!forceNotification && !openExternally) // ===== deep link, see if we can let the app hande the URL via the same process ========
                {
                    try
                    {
                        // Only http and https links are resolved against the package manager;
                        // other schemes fall through to return false. If any matching activity
                        // belongs to this package the process is kept; otherwise another app
                        // handles it and true is returned.
                        if (externalUrl.startsWith("http:") || externalUrl.startsWith("https:"))
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(externalUrl));
                            List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(intent, 0);
                            for (ResolveInfo resolveInfo: info)
                            {
                                if (context.getPackageName().equals(resolveInfo.activityInfo.packageName))
                                {
                                    Log.d(TAG, "[deeplink] This type of URL is handled by 2GIS - should not terminate process.");
                                    return false; // do not terminate
                                }
                            }
                            Log.d(TAG, "[deeplink] This type of URL is not handled by 2GIS - the process can be terminated.");
                            return true; // ok, not recognized, this is an external app link
                        }
                    }
                    catch (Throwable ex)
                    {
                        // A failed lookup is treated like an unknown URL, and the code goes on to
                        // return false.
                        Log.e(TAG, "[deeplink] Exception when checking for internal URL: ", ex);
                    }
                    Log.d(TAG, "[deeplink] Internal or unknown type URL - should not terminate process.");
                    return false; // unknown, can't say - the caller will check if the process should be terminated.
                }

                // Reached when a notification was posted or the URL was sent to an external app.
                return true; // the URL was launched, the process can be terminated.

            }
            else
            {
                // Generic push: a non-empty body is shown with the app scheme as its target, sound
                // off, vibration on, LED off and no push tag. An empty or missing body falls
                // through to the dialer check.
                String generic_push_body_html = bundle.getString("body");
                String generic_push_title = bundle.getString("title");

                if (generic_push_body_html != null && !generic_push_body_html.isEmpty()) // fallback to a generic publish-subscribe action
                {
                    GrymPushNotification.urlNotification(context, forceNotification, false, "selranex:", externalUrlReport, (generic_push_title != null && !generic_push_title.isEmpty()) ? generic_push_title : context.getResources().getString(R.string.app_name_dgismobile), generic_push_body_html, "",
                            false, true, false, bundle);
                    return true;
                }
            }

            // Dialer push: the number becomes a tel: URL that is always opened at once, never
            // posted, with vibration only. No bundle is passed, so the journal gets an empty
            // campaign id. Example: pushdial "123" with no message gives title "123" and an empty
            // description; with message "Call us" the title is that message and the description is
            // "123".
            String pushdial = bundle.getString("pushdial");
            if (pushdial != null && !pushdial.isEmpty()) // fallback to a dialer action
            {
                final String message = bundle.getString("message");
                // A message that is blank after trimming is not toasted, but an untrimmed
                // non-empty one still becomes the title.
                if (message != null && message.trim().length() > 0)
                    showToastInThread(context, message);
                String title=message;
                if (title==null || title.isEmpty())
                    title = pushdial;
                GrymPushNotification.urlNotification(context, false, false, "tel:" + pushdial, "", title, title.equals(pushdial)?"":pushdial, "", false, true, false, null);
                return true;
            }

            // Uninstall tracking pushes under either key cause no action; returning true lets the
            // caller terminate.
            String af_uninstall_tracking = bundle.getString("af-uinstall-tracking");
            if (af_uninstall_tracking != null)
            {
                return true; // we'll do nothing about the uninstall tracking push messages.
            }

            String uninstallTracking = bundle.getString("dgis_uninstall_tracking");
            if (uninstallTracking != null)
            {
                Log.i(TAG, "Uninstall tracking push detected!");
                return true; // let's log the fact but do nothing else
            }

            // Nothing matched: the payload is dumped in dev mode and false is returned, as for
            // errors.
            Log.w(TAG, "processFirebaseBundle: could not find a recognizable command!");
            logBundleContentsInDevMode(context, bundle);
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "processFirebaseBundle: exception: ", ex);
            return false;
        }

        return false;
    }

    /**
     * Shows a long toast from a new thread that prepares its own looper and runs it until the idle
     * handler stops it, so the thread ends. Failures are only logged, both when starting the
     * thread and inside it.
     */
    private static void showToastInThread(final Context context, final String msg)
    {
        try
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Без подготовки Toast выбрасывает java.lang.RuntimeException: Can't toast on a thread that has not called Looper.prepare()
                        Looper.prepare();
                        // Counts idle passes of this thread's queue: the first returns true to
                        // stay registered, and the second quits the looper and returns false to
                        // remove the handler. Looper.loop then returns instead of blocking the
                        // thread forever.
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler(){
                            int idle_count_ = 0;

                            @Override
                            public boolean queueIdle()
                            {
                                try
                                {
                                    ++idle_count_;
                                    if (idle_count_ == 2)
                                    {
                                        Looper.myLooper().quit(); // завершить обработку событий и продолжить выполнение дальше
                                        return false; // не запрашивать более обратные вызовы
                                    }
                                    return true; // запросить очередной вызов
                                }
                                catch (Throwable ex)
                                {
                                    Log.e(TAG, "showToastInThread => queueIdle exception: " + ex);
                                    return false;
                                }
                            }
                        });
                        // The toast is created and shown on this thread after Looper.prepare, and
                        // the loop below then processes its messages.
                        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                        toast.show();
                        Looper.loop(); // обработка сообщений вызовет quit в queueIdle на 2-й итерации
                    }
                    catch (Throwable ex)
                    {
                        Log.e(TAG, "showToastInThread => run exception: " + ex);
                    }
                }
            };
            thread.start();
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "showToastInThread exception: " + ex);
        }
    }

    /**
     * Shared preferences file and key that hold the fingerprint of the last processed bundle; the
     * key resolves to GrymFirebaseReceiverLastBundleHash.
     */
    public static final String SETTINGS = "GrymFirebaseReceiver";
    public static final String SETTINGS_PROCESSED_BUNDLE_HASH = SETTINGS+"LastBundleHash";

    /**
     * Builds one key=value line per entry, with <null> for null values; e.g. a single entry a=1
     * gives "a=1\n". Values count only through toString, and the text follows keySet iteration
     * order.
     */
    private static String bundleToStringForHash(Bundle bundle)
    {
        StringBuilder str = new StringBuilder();
        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext())
        {
            String key = it.next();
            Object obj = bundle.get(key);
            str.append(key);
            str.append("=");
            if (obj != null)
                str.append(obj.toString());
            else
                str.append("<null>");
            str.append("\n");
        }
        return str.toString();
    }

    /**
     * Hex-encodes the MD5 digest of the text's bytes in the platform default charset. Each byte is
     * masked to 0..255 and left-padded, so byte -1 becomes "ff" and byte 10 becomes "0a", giving
     * 32 characters. A missing algorithm is rethrown as a plain Exception.
     */
    private static String md5Hex(String text) throws Exception
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte byteData[] = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte b: byteData)
            {
                String hex = Integer.toHexString(0xff & b);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }

            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new Exception("Failed to get hashing algorithm: " + e);
        }
    }

    /**
     * Returns true when the bundle's fingerprint equals the stored one. With storeNewHash, a
     * different fingerprint replaces the stored one before false is returned, so a second call
     * with the same bundle returns true. Only one fingerprint is kept, so bundles A, B, A all
     * count as new. Any failure returns false, which makes the caller process the bundle.
     */
    public static boolean bundleIsTheLastProcessedOne(Context context, Bundle bundle, boolean storeNewHash)
    {
        try
        {
            // To avoid doing the work twice, we compare the current bundle with the last processed one (if available).

            String currHash = md5Hex(bundleToStringForHash(bundle));
            // The empty default never equals a 32-character digest, so the first bundle ever seen
            // is always treated as new.
            SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_MULTI_PROCESS);
            String preservedHash = settings.getString(SETTINGS_PROCESSED_BUNDLE_HASH, "");
            if (currHash.equals(preservedHash))
            {
                return true; // the push is the same as the last processed one
            }
            else
            {
                if (storeNewHash)
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(SETTINGS_PROCESSED_BUNDLE_HASH, currHash);
                    editor.commit(); // synchronous write
                }
                return false;
            }
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "Exception while checking bundle hash: ", ex);
            return false;
        }
    }

    /**
     * All work happens here, and finish sits outside the try, so the activity closes even after an
     * exception. forceNotification is passed as false, so URL pushes open at once unless the
     * bundle forces a notification; the returned flag is ignored.
     */
    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        try
        {
            super.onResume();
            if (getIntent() == null || getIntent().getExtras() == null)
            {
                Log.w(TAG, "The intent contains no extras.");
            }
            else
            {
                Bundle extras = getIntent().getExtras();

                if (isFirebaseExtrasBundle(this, extras))
                {
                    // The fingerprint is stored before processing, so a bundle whose processing
                    // throws is still marked done and is not retried.
                    if (bundleIsTheLastProcessedOne(this, extras, true)) // skip the bundle if it is the same as the last processed one
                    {
                        Log.d(TAG, "The intent has already been processed!");
                    }
                    else
                    {
                        Log.d(TAG, "Relaying intent...");
                        processFirebaseBundle(this, extras, false);
                    }
                }
                else
                {
                    Log.w(TAG, "The intent extras were not recognized as Firebase push data.");
                }
            }

        }
        catch (Throwable ex)
        {
            Log.e(TAG, "Exception in onResume: ", ex);
        }
        finish();
    }

}
