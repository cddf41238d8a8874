/*
 * Routes app analytics to Firebase Analytics, an AppsFlyer provider and a MyTracker provider
 * through static methods that may be called before setup completes. createInstance starts a
 * low-priority thread that creates the providers, then posts a main-thread task which runs the
 * queued actions and marks the tracker created. The send methods go through
 * performAnalyticsAction, which posts to the main thread and either runs the action or queues it
 * until that point. Actions posted that way are dropped while enabled() is false, which covers
 * jurisdiction anonymization and the --gadisable option. About ten seconds after startup the same
 * thread records device and install details as Firebase user properties, and the last opened
 * region code is kept in SharedPreferences.
 */
package ru.selranex.statistic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

import ru.selranex.firebase.GrymFirebaseMessagingService;
import ru.selranex.logging.Log;
import ru.selranex.qsdk.Jurisdiction;
import ru.selranex.qsdk.SystemInformationCollector;
import ru.selranex.qsdk.V4options;
import ru.selranex.referral.ReferralStorage;

/**
 * Holds only static state: the providers, the Firebase handle and the action queue live in static
 * fields shared by the initializer thread and the main thread.
 */
public class AnalyticsTracker {
    private static final String TAG = "Grym/AnalyticsTracker";

    /**
     * Bit tested by isFlagSet to decide whether Firebase receives an event; it is the only flag
     * the methods here check, and MyTracker is not filtered by it.
     */
    public static final int TRACKER_FLAG_FIREBASE = 0x8;
    /**
     * Both ALL constants equal 255, so they set every low bit including the Firebase bit; passing
     * either makes isFlagSet(TRACKER_FLAG_FIREBASE, flags) true.
     */
    public static final int TRACKER_FLAG_ALL = 0xFF;
    public static final int TRACKER_FLAG_ALL_UNLIMITED = 255;

    /**
     * Becomes true only at the end of the main-thread task posted by createInstance, after the
     * queue is drained; until then performAnalyticsAction queues actions instead of running them.
     */
    private static volatile boolean mAnalyticsCreated;
    /**
     * Together with mAnalyticsDisabled it caches the --gadisable option, so V4options is read on
     * the first enabled() call and the stored answer is reused afterwards.
     */
    private static volatile boolean mAnalyticsDisabledInitialized;
    private static volatile boolean mAnalyticsDisabled;
    /**
     * Actions waiting for initialization, in the order they were posted. Only main-thread code
     * adds to, iterates and clears it, so a plain LinkedList needs no locking as long as that
     * holds.
     */
    private static LinkedList<Runnable> mActionQueue = new LinkedList<>();

    /**
     * Assigned on the initializer thread and read by actions on the main thread. Null until
     * createInstance reaches that step or when starting the SDK yields null, and every use checks
     * for null first.
     */
    private static volatile AppsFlyerProvider mAppsFlyerProvider;
    private static volatile MyTrackerProvider mMyTrackerProvider;

    /**
     * Returns false when Jurisdiction.anonymize says so or the --gadisable option is present. The
     * option is cached after the first call, while anonymize is asked again on every call.
     */
    private static boolean enabled(Context context) {
        if (!mAnalyticsDisabledInitialized) {
            mAnalyticsDisabled = V4options.contains(context, "--gadisable");
            mAnalyticsDisabledInitialized = true;
        }

        return !Jurisdiction.anonymize(context) && !mAnalyticsDisabled;
    }

    /**
     * Returns at once; all work happens on a new thread at minimum Java priority and background
     * process priority. The Activity's main looper receives the drain task, and a second call
     * starts another thread, though the Firebase instance is only fetched while still null.
     */
    public static void createInstance(final Activity context, final String vendor_id, final String user_id, final String build_id,
                                      final String locale, final String city_path, final String abi)
    {
        try {
            Thread initializerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        Log.i(TAG, "createInstance");
                        mVendorId = vendor_id;

                        // --gatest turns on verbose logging of every action for the rest of the
                        // process; nothing here turns it off again.
                        if (V4options.contains(context, "--gatest")) {
                            Log.i(TAG, "--gatest found, enabling verbose mode.");
                            mVerbose = true;
                        }

                        if (mVerbose) {
                            Log.i(TAG, "Creating AnalyticsTracker instance for vendor id \"" + (vendor_id == null ? "null" : vendor_id) + "\", " +
                                    "user id \"" + user_id + "\", build id \"" + build_id + "\", " +
                                    "locale \"" + locale + "\", city path \"" + city_path + "\", abi \"" + abi + "\".");
                        }

                        // Posted to the main thread before the drain task below, so with the
                        // handler's first-in, first-out order it is in the queue before the drain
                        // runs. Events queued earlier than this call still run before it and carry
                        // no dimension.
                        setDimension(context, vendor_id);

                        // Providers are started before the drain task is posted, so queued actions
                        // see non-null providers unless a start returns null or throws.
                        mAppsFlyerProvider = AppsFlyerProvider.startAppsFlyer(context);
                        mMyTrackerProvider = MyTrackerProvider.start(context, user_id);

                        try {
                            // Firebase setup has its own catch, so a failure there still lets the
                            // queue drain and the tracker become created, with mFirebaseAnalytics
                            // left null.
                            if (mFirebaseAnalytics == null) {
                                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

                                // A null or empty user id, or disabled analytics, leaves the
                                // Firebase user id untouched.
                                if (user_id != null && !user_id.isEmpty() && enabled(context)) {
                                    mFirebaseAnalytics.setUserId(user_id);
                                }
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Exception while creating Firebase tracker: " + t);
                        }

                        /*
                        Fire actions queued before or recorded while AnalyticsTracker was being initialized.
                        Do it in the UI thread.
                         */

                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // With true this goes through performAnalyticsAction, which
                                    // posts a new task; that task runs after this one has set
                                    // mAnalyticsCreated, so tracking is switched on directly
                                    // instead of being queued.
                                    setUserTrackingInSdks(context, true);

                                    // If analytics became disabled while actions waited, they are
                                    // discarded rather than run; a failing action is logged and
                                    // the loop moves on. The queue is cleared either way, so
                                    // nothing is replayed twice.
                                    if (enabled(context)) {
                                        for (Runnable action : mActionQueue) {
                                            try {
                                                action.run();
                                            } catch (Throwable t) {
                                                Log.e(TAG, "Queued action exception: ", t);
                                            }
                                        }
                                    }
                                    mActionQueue.clear();
                                } catch (Throwable t) {
                                    Log.e(TAG, "Processing action queue exception: ", t);
                                }

                                // Set even when draining failed, so later actions run directly
                                // instead of queuing forever.
                                mAnalyticsCreated = true;
                            }
                        });
                    } catch (Throwable t) {
                        Log.e(TAG, "AnalyticsTracker initialization exception: ", t);
                    }

                    try {
                        // The drain task has only been posted at this point, so the token action
                        // may be queued or run directly depending on whether that task has already
                        // executed.
                        String token = GrymFirebaseMessagingService.getCurrentPushToken();

                        if (token != null && !token.isEmpty()) {
                            updateFcmToken(context, token);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Updating push token on startup exception: ", t);
                    }

                    try {
                        // The ten-second pause delays collection of user properties; an interrupt
                        // ends the thread and no properties are collected.
                        Thread.sleep(10000);
                    } catch (Throwable t) {
                        Log.i(TAG, "Sleeping before collecting user properties interrupted: " + t);
                        return;
                    }


                    // Called directly on the initializer thread, not through the main-thread
                    // queue, so the enabled state is checked here.
                    if (enabled(context)) {
                        collectUserProperties(context, build_id, locale, city_path, vendor_id, abi);
                    }
                }
            });

            // MIN_PRIORITY here and THREAD_PRIORITY_BACKGROUND inside run() lower the thread's
            // priority both for the Java thread and for the process scheduler.
            initializerThread.setPriority(Thread.MIN_PRIORITY);
            initializerThread.start();
        } catch (Throwable t) {
            // If the thread cannot be created or started, mAnalyticsCreated never becomes true, so
            // every later action stays queued.
            Log.e(TAG, "Failed to run analytics init thread: ", t);
        }
    }

    /**
     * Every action runs on the main thread. enabled() is checked when the posted task runs, not
     * when this is called; a disabled action is dropped, not queued. Before creation completes the
     * action is appended to mActionQueue, and afterwards it runs at once inside the posted task.
     */
    private static void performAnalyticsAction(final Context context, final Runnable action) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (enabled(context)) {
                            if (mAnalyticsCreated) {
                                action.run();
                            } else {
                                // Actions added here run when createInstance's main-thread task
                                // drains the queue, in the order they were posted.
                                mActionQueue.add(action);
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "performAnalyticsAction runnable exception: ", t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "performAnalyticsAction exception: ", t);
        }
    }

    /**
     * Passes the application context rather than the caller's context to AppsFlyer; MyTracker
     * receives only the name.
     */
    private static void setStoreName(final Context context, final String storeName)
    {
        final Context applicationContext = context.getApplicationContext();
        performAnalyticsAction(context, () -> {
            if (mVerbose) {
                Log.i(TAG, "setStoreName \"" + storeName + "\"");
            }

            if (mAppsFlyerProvider != null) {
                mAppsFlyerProvider.setStoreName(applicationContext, storeName);
            }

            if (mMyTrackerProvider != null) {
                mMyTrackerProvider.setStoreName(storeName);
            }
        });
    }

    private static boolean mUpdaterStatisticsRun = false;
    private static String mVendorId = "";
    /**
     * Written on the initializer thread when --gatest is found and read by actions on the main
     * thread; it controls only extra logging.
     */
    private static boolean mVerbose = false;
    /**
     * Added as a "dimension" parameter by buildParamsMap and buildParamsBundle once set; an empty
     * value leaves the key out. createInstance sets it to the vendor id.
     */
    private static String mDimension = "";

    /**
     * Null until createInstance fetches the instance; while null, every sender skips Firebase.
     */
    private static volatile FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Runs through the queue, so the value is written on the main thread, the same thread that
     * reads it when building parameters.
     */
    private static void setDimension(final Context context, final String value)
    {
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) { Log.i(TAG, "setDimension \"" + value + "\""); }
                mDimension = value;
            }
        });
    }


    /**
     * Sends a screen as an event named after the screen cut to 32 characters, while item_name
     * carries the full name. Firebase and MyTracker both receive it, with no dimension or extra
     * properties attached.
     */
    public static void sendScreen(final Context context, final String screen)
    {
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendScreen " + screen);
                }

                String eventName = fixEventNameLength(screen);

                if (mFirebaseAnalytics != null) {
                    Bundle firebaseProps = new Bundle();
                    firebaseProps.putString("item_name", screen);
                    firebaseProps.putString("content_type", "screen");

                    mFirebaseAnalytics.logEvent(eventName, firebaseProps);
                }

                if (mMyTrackerProvider != null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("item_name", screen);
                    params.put("content_type", "screen");
                    mMyTrackerProvider.trackEvent(eventName, params);
                }
            }
        });
    }

    /**
     * The filter only gates Firebase. MyTracker always receives the screen. Keys of the params
     * JSON are added as in buildParamsBundle and buildParamsMap.
     */
    public static void sendScreen(final Context context, final String name, final String params, final int trackerFilter)
    {
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendScreen " + name + ", " + params + ", filter = " + trackerFilter);
                }

                String eventName = fixEventNameLength(name);

                if (isFlagSet(TRACKER_FLAG_FIREBASE, trackerFilter) && mFirebaseAnalytics != null) {
                    Bundle firebaseProps = buildParamsBundle(null, name, null, null, params);
                    // content_type is put after the built parameters here and in the MyTracker map
                    // below, so it overrides a content_type key coming from the JSON.
                    firebaseProps.putString("content_type", "screen");

                    mFirebaseAnalytics.logEvent(eventName, firebaseProps);
                }

                if (mMyTrackerProvider != null) {
                    Map<String, String> myTrackerProps = buildParamsMap(null, name, null, null, params);
                    myTrackerProps.put("content_type", "screen");
                    mMyTrackerProvider.trackEvent(eventName, myTrackerProps);
                }
            }
        });
    }

    /**
     * Firebase and MyTracker always get a screen event through sendScreen; AppsFlyer gets a
     * separate event with a fixed revenue and currency only when af is true. The two are posted
     * separately, so enabled() gates each on its own.
     */
    public static void sendDirectoryObjectCardScreen(final Context context, String params, boolean af)
    {
        sendScreen(context, "DirectoryObjectCardScreen", params, AnalyticsTracker.TRACKER_FLAG_FIREBASE);

        if (af) {
            performAnalyticsAction(context, new Runnable() {
                @Override
                public void run() {
                    if (mVerbose) {
                        Log.i(TAG, "sendDirectoryObjectCardScreen AppsFlyer");
                    }
                    if (mAppsFlyerProvider != null) {
                        Map<String, Object> eventValue = new HashMap<>();
                        eventValue.put("af_revenue", "2.6");
                        eventValue.put("af_currency", "RUB");
                        mAppsFlyerProvider.trackEvent(context, "DirectoryObjectCardScreen", eventValue);
                    }
                }
            });
        }
    }

    /**
     * Firebase receives the event only when flags has TRACKER_FLAG_FIREBASE; MyTracker receives it
     * whenever its provider exists. category becomes item_category, action becomes the event name
     * and item_name, and properties is a JSON object whose keys are added as parameters.
     */
    public static void sendEvent(final Context context, final String category,
                                 final String action,
                                 final String properties, final int flags)
    {
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendEvent " + category + ", " + action + ", " + properties + ", filter = " + flags);
                }

                if (isFlagSet(TRACKER_FLAG_FIREBASE, flags)) {
                    sendFirebaseEvent(category, action, null, null, properties);
                }

                sendMyTrackerEvent(category, action, null, null, properties);
            }
        });
    }

    /**
     * Same routing as the four-argument form, with label sent as item_id when it is non-empty.
     */
    public static void sendEvent(final Context context, final String category, final String action, final String label,
                                 final String properties, final int flags)
    {
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendEvent " + category + ", " + action + ", label " + label + ", " + properties + ", filter = " + flags);
                }

                if (isFlagSet(TRACKER_FLAG_FIREBASE, flags)) {
                    sendFirebaseEvent(category, action, label, null, properties);
                }

                sendMyTrackerEvent(category, action, label, null, properties);
            }
        });
    }

    /**
     * value is boxed to a Long, so a value parameter is always present, including when it is 0.
     */
    public static void sendEvent(final Context context,
                                 final String category, final String action, final String label, final long value,
                                 final String properties, final int flags)
    {
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendEvent " + category + ", " + action + ", label " + label + ", value " + value + ", " + properties + ", filter = " + flags);
                }

                if (isFlagSet(TRACKER_FLAG_FIREBASE, flags)) {
                    sendFirebaseEvent(category, action, label, value, properties);
                }

                sendMyTrackerEvent(category, action, label, value, properties);
            }
        });
    }

    /**
     * Reuses the event path: name is the event name and value goes into the value parameter, with
     * no JSON properties.
     */
    public static void sendTiming(final Context context, final String category, final String name, final String label, final long value,
                                  final int flags)
    {
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendTiming " + category + ", " + name + ", label " + label + ", value " + value + ", filter = " + flags);
                }

                if (isFlagSet(TRACKER_FLAG_FIREBASE, flags)) {
                    sendFirebaseEvent(category, name, label, value, null);
                }

                sendMyTrackerEvent(category, name, label, value, null);
            }
        });
    }

    /**
     * The region code is stored synchronously on the calling thread before the action is posted,
     * so it is saved even when analytics are disabled. Firebase gets the code and issue date as
     * user properties, not an event; AppsFlyer and MyTracker each get a dgs_regionOpen event with
     * code, name and issue date.
     */
    public static void sendRegionOpen(final Context context, final String code, final String name, final String issueDate)
    {
        setLastSentOpenRegion(context, code);
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendRegionOpen " + code + ", " + name + ", " + issueDate);
                }

                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.setUserProperty("dgs_regionCode", code);
                    mFirebaseAnalytics.setUserProperty("dgs_issueDate", issueDate);
                }

                if (mAppsFlyerProvider != null) {
                    Map<String, Object> eventValue = new HashMap<>();
                    eventValue.put("dgs_regionCode", code);
                    eventValue.put("dgs_regionName", name);
                    eventValue.put("dgs_issueDate", issueDate);

                    mAppsFlyerProvider.trackEvent(context, "dgs_regionOpen", eventValue);
                }

                if (mMyTrackerProvider != null) {
                    Map<String, String> eventValue = new HashMap<String, String>();
                    eventValue.put("dgs_regionCode", code);
                    eventValue.put("dgs_regionName", name);
                    eventValue.put("dgs_issueDate", issueDate);

                    mMyTrackerProvider.trackEvent("dgs_regionOpen", eventValue);
                }
            }
        });
    }

    /**
     * The sendEvent call uses category Misc, the region name as item_id and value 0, and passes
     * the label argument as the JSON properties string, so a label that is not a JSON object only
     * logs a parse error. AppsFlyer and MyTracker then each get a separate RegionDownloadFinished
     * event carrying only the region name, so MyTracker receives two events.
     */
    public static void sendRegionDownloadFinished(final Context context, final String name, String label)
    {
        sendEvent(context, "Misc", "RegionDownloadFinished", name, 0, label, AnalyticsTracker.TRACKER_FLAG_FIREBASE);

        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendRegionDownloadFinished AppsFlyer " + name);
                }

                if (mAppsFlyerProvider != null) {
                    Map<String, Object> eventValue = new HashMap<>();
                    eventValue.put("dgs_regionName", name);

                    mAppsFlyerProvider.trackEvent(context, "RegionDownloadFinished", eventValue);
                }

                if (mMyTrackerProvider != null) {
                    Map<String, String> eventValue = new HashMap<String, String>();
                    eventValue.put("dgs_regionName", name);

                    mMyTrackerProvider.trackEvent("RegionDownloadFinished", eventValue);
                }
            }
        });
    }

    /**
     * AppsFlyer gets a UserSearched event with an empty value map only when af is true; MyTracker
     * gets UserSearched with no parameters whenever its provider exists and analytics are enabled.
     */
    public static void sendUserSearched(final Context context,
                                       String query, boolean af)
    {
        if (af) {
            performAnalyticsAction(context, new Runnable() {
                @Override
                public void run() {
                    if (mVerbose) {
                        Log.i(TAG, "sendUserSearched AppsFlyer");
                    }
                    if (mAppsFlyerProvider != null) {
                        Map<String, Object> eventValue = new HashMap<>();
                        mAppsFlyerProvider.trackEvent(context, "UserSearched", eventValue);
                    }
                }
            });
        }

        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mVerbose) {
                    Log.i(TAG, "sendUserSearched MyTracker");
                }
                if (mMyTrackerProvider != null) {
                    mMyTrackerProvider.trackEvent("UserSearched");
                }
            }
        });
    }

    /**
     * Checks run in order, first for something to track, then enabled(); an exception from
     * enabled() is logged and the method returns normally.
     */
    public static void trackUrlPushBundle(Context context, boolean isOnForeground, String url, Bundle payload) {
        if ((url == null || url.isEmpty()) && payload == null) {
            Log.i(TAG, "trackUrlPushBundle: no tracking information available.");
            return;
        }

        try {
            if (!enabled(context)) {
                Log.i(TAG, "trackUrlPushBundle: statistics are disabled.");
                return;
            }
        } catch (Throwable t) {
            Log.e(TAG, "trackUrlPushBundle: logPushNotificationOpen exception: ", t);
        }
    }

    /**
     * Hands the push token to AppsFlyer through the queue; MyTracker and Firebase are not given
     * it.
     */
    public static void updateFcmToken(final Context context, final String token)
    {
        performAnalyticsAction(context, new Runnable() {
            @Override
            public void run() {
                if (mAppsFlyerProvider != null) {
                    mAppsFlyerProvider.updateFcmToken(context, token);
                }
            }
        });
    }

    /**
     * Turning tracking on goes through the queue like any other action. Turning it off is posted
     * straight to the main thread, because the caller has just disabled analytics and the queue
     * would drop it; it reaches AppsFlyer if AppsFlyer has been started.
     */
    public static void setUserTrackingInSdks(final Context context, final boolean enabled) {
        Runnable action =
                new Runnable() {
                    @Override
                    public void run() {
                        if (mAppsFlyerProvider != null) {
                            mAppsFlyerProvider.setUserTracking(context, enabled);
                        } else {
                            Log.i(TAG, "setUserTrackingInSdks " + enabled + ": no Apps Flyer.");
                        }
                    }
                };
        if (enabled) {
            performAnalyticsAction(context, action);
        } else {
            // Bypasses enabled(), mAnalyticsCreated and the queue, so the off call is posted even
            // before initialization finishes; if AppsFlyer is still null by then, only a log line
            // results.
            new Handler(context.getMainLooper()).post(action);
        }
    }

    /**
     * Runs on the initializer thread, not through the queue, and writes Firebase user properties
     * directly. Values are gathered first and sent only if Firebase exists; any failure is logged
     * and the method returns normally.
     */
    private static void collectUserProperties(Context context, String build_id, String locale, String city_path, String vendor_id, String abi)
    {
        try {

            if (mVerbose) {
                Log.i(TAG, "collectUserProperties: filling in additional user properties...");
            }
            context.getPackageName();
            ReferralStorage.getReferral(context);

            String hasV3Installed = Boolean.toString(SystemInformationCollector.v3HasBeenInstalled(context));
            String v4BetaVersion = "";
            // Stays the empty string when that package is not installed; only
            // NameNotFoundException is caught here, and other failures fall to the outer catch.
            try { v4BetaVersion = context.getPackageManager().getPackageInfo("ru.selranex.dgismobile4preview", 0).versionName; } catch (PackageManager.NameNotFoundException e) {}

            String developerTag = SystemInformationCollector.developerTag(context);

            boolean googlePlayInstalled = SystemInformationCollector.isGooglePlayInstalled(context);

            // -1 marks a size that could not be read and is sent to Firebase as "-1".
            long internal_free_space = -1, primary_free_space = -1, city_free_space = -1;

            // Free space is reported in whole MiB by integer division; for example 5,000,000,000
            // free bytes / 1,048,576 gives 4768.
            try { internal_free_space = context.getFilesDir().getFreeSpace() / (1024 * 1024); } catch (Throwable t) {
                Log.e(TAG, "collectUserProperties: failed to get internal storage directory space: ", t);
            }
            try { primary_free_space = Environment.getExternalStorageDirectory().getFreeSpace() / (1024 * 1024); } catch (Throwable t) {
                Log.e(TAG, "collectUserProperties: failed to get external storage directory space: " + t);
            }
            // city_free_space stays -1 without any log line when city_path is null or empty.
            try { if (city_path != null && !city_path.isEmpty()) { city_free_space = new File(city_path).getFreeSpace() / (1024 * 1024); } } catch (Throwable t) {
                Log.e(TAG, "collectUserProperties: failed to get city storage directory space: " + t);
            }

            // Sizes are logged whether or not verbose mode is on.
            Log.i(TAG, "Internal storage: " + internal_free_space + ", primary sdcard: " + primary_free_space + ", city sdcard: " + city_free_space);

            ContentResolver contentResolver = context.getContentResolver();

            // Each scale falls back to -1 when the global setting is absent and is sent as text
            // such as "1.0" or "-1.0".
            float animatorDurationScale = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, -1);
            float transitionAnimationScale = Settings.Global.getFloat(contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE, -1);
            float windowAnimationScale = Settings.Global.getFloat(contentResolver, Settings.Global.WINDOW_ANIMATION_SCALE, -1);

            if (mFirebaseAnalytics != null) {
                // All properties share one try, so a failure on one property skips every property
                // after it.
                try {
                    mFirebaseAnalytics.setUserProperty("dgs_userHadV3Installed", hasV3Installed);
                    mFirebaseAnalytics.setUserProperty("dgs_cpuAbi", abi);
                    mFirebaseAnalytics.setUserProperty("dgs_appBuild", build_id);
                    mFirebaseAnalytics.setUserProperty("dgs_localeIdentifier", locale);
                    mFirebaseAnalytics.setUserProperty("dgs_v4BetaVersion", v4BetaVersion);
                    mFirebaseAnalytics.setUserProperty("dgs_developerTag", developerTag);
                    mFirebaseAnalytics.setUserProperty("dgs_googlePlayInstalled", googlePlayInstalled ? "true" : "false");
                    mFirebaseAnalytics.setUserProperty("dgs_freeDiskSpace", Long.toString(primary_free_space));
                    mFirebaseAnalytics.setUserProperty("dgs_freeDiskSpaceCityPat", Long.toString(city_free_space));
                    mFirebaseAnalytics.setUserProperty("dgs_freeInternalSpace", Long.toString(internal_free_space));
                    mFirebaseAnalytics.setUserProperty("dgs_animator_as", Float.toString(animatorDurationScale));
                    mFirebaseAnalytics.setUserProperty("dgs_transition_as", Float.toString(transitionAnimationScale));
                    mFirebaseAnalytics.setUserProperty("dgs_window_as", Float.toString(windowAnimationScale));
                    mFirebaseAnalytics.setUserProperty("dgs_ram", SystemInformationCollector.getMemorySizeRoundedGb(context));
                } catch (Throwable t) {
                    Log.e(TAG, "collectUserProperties: Firebase exception: ", t);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "collectUserProperties exception: " + t);
        }
    }

    /**
     * Names of 32 characters or fewer are returned unchanged; longer ones are cut to their first
     * 32 characters, so a 40-character name loses its last 8. A null name throws inside the try
     * and is returned as null.
     */
    public static String fixEventNameLength(String name)
    {
        try {
            if (name.length() < 33) {
                return name;
            }

            Log.w(TAG, "Truncating event name \"" + name + "\".");

            return name.substring(0, 32);
        } catch (Throwable t) {
            return name;
        }
    }

    /**
     * Keys are added in a fixed order and only for non-null, non-empty inputs. JSON keys are put
     * last, so a JSON key such as item_name or dimension replaces the earlier entry; each JSON
     * value is stored through toString, so 3 becomes "3" and a nested object becomes its JSON
     * text. Text that is not a JSON object logs an error and keeps the earlier keys.
     */
    private static Map<String, String> buildParamsMap(final String category,
                                                      final String action,
                                                      final String label,
                                                      final Long value,
                                                      final String properties)
    {
        Map<String, String> params = new HashMap<>();

        if (category != null && !category.isEmpty()) {
            params.put("item_category", category);
        }

        if (action != null && !action.isEmpty()) {
            params.put("item_name", action);
        }

        if (label != null && !label.isEmpty()) {
            params.put("item_id", label);
        }

        // value is stored as decimal text here, unlike buildParamsBundle, which stores a long.
        if (value != null) {
            params.put("value", Long.toString(value));
        }

        if (mDimension != null && !mDimension.isEmpty()) {
            params.put("dimension", mDimension);
        }

        if (properties != null && !properties.isEmpty()) {
            try {
                JSONObject props = new JSONObject(properties);
                for(Iterator<String> iter = props.keys(); iter.hasNext();) {
                    String key = iter.next();
                    params.put(key, props.get(key).toString());
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to parse properties", t);
            }
        }

        return params;
    }

    /**
     * Does nothing when MyTracker was not started. The event name is the action cut to 32
     * characters, while item_name inside the map keeps the full action; exceptions from building
     * or sending are logged and never reach the caller.
     */
    private static void sendMyTrackerEvent(final String category,
                                           final String action,
                                           final String label,
                                           final Long value,
                                           final String properties)
    {
        if (mMyTrackerProvider == null) {
            return;
        }

        try {
            String action_truncated = fixEventNameLength(action);
            Map<String, String> params = buildParamsMap(category, action, label, value, properties);

            if (mVerbose) {
                Log.i(TAG, "MyTracker event: category=" + (category == null ? "(null)" : category) + ", " +
                        "action=" + (action == null ? "(null)" : action) + ", " +
                        "label=" + (label == null ? "(null)" : label) + ", " +
                        "value=" + (value != null ? value.toString() : "(null)") + ", " +
                        "name=" + action_truncated + ", " +
                        "bundle=" + params.toString());
            }

            try {
                mMyTrackerProvider.trackEvent(action_truncated, params);
            } catch (Throwable t) {
                Log.e(TAG, "sendMyTrackerEvent: event exception: " + t);
            }
        } catch (Throwable t) {
            Log.e(TAG, "sendMyTrackerEvent event exception: " + t);
        }
    }

    /**
     * Mirrors buildParamsMap key for key, but stores value as a long; JSON values are still stored
     * as strings.
     */
    private static Bundle buildParamsBundle(final String category,
                                            final String action,
                                            final String label,
                                            final Long value,
                                            final String properties)
    {
        Bundle params = new Bundle();
        if (category != null && !category.isEmpty()) {
            params.putString("item_category", category);
        }

        if (action != null && !action.isEmpty()) {
            params.putString("item_name", action);
        }

        if (label != null && !label.isEmpty()) {
            params.putString("item_id", label);
        }

        if (value != null) {
            params.putLong("value", value);
        }

        if (mDimension != null && !mDimension.isEmpty()) {
            params.putString("dimension", mDimension);
        }

        if (properties != null && !properties.isEmpty()) {
            try {
                JSONObject props = new JSONObject(properties);
                for(Iterator<String> iter = props.keys(); iter.hasNext();) {
                    String key = iter.next();
                    params.putString(key, props.get(key).toString());
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to parse properties", t);
            }
        }

        return params;
    }

    /**
     * Firebase counterpart of sendMyTrackerEvent: the same truncated name, the same parameter
     * rules, and every exception logged instead of thrown.
     */
    private static void sendFirebaseEvent(final String category,
                                          final String action,
                                          final String label,
                                          final Long value,
                                          final String properties)
    {
        if (mFirebaseAnalytics != null) {
            try {
                String action_truncated = fixEventNameLength(action);
                Bundle bundle = buildParamsBundle(category, action, label, value, properties);

                if (mVerbose) {
                    Log.i(TAG, "Firebase event: category=" + (category == null ? "(null)" : category) + ", " +
                            "action=" + (action == null ? "(null)" : action) + ", " +
                            "label=" + (label == null ? "(null)" : label) + ", " +
                            "value=" + (value != null ? value.toString() : "(null)") + ", " +
                            "name=" + action_truncated + ", " +
                            "bundle=" + bundle.toString());
                }

                try {
                    mFirebaseAnalytics.logEvent(action_truncated, bundle);
                } catch (Throwable t) {
                    Log.e(TAG, "sendFirebaseEvent: Firebase event exception: " + t);
                }
            } catch (Throwable t) {
                Log.e(TAG, "sendFirebaseEvent event exception: " + t);
            }
        }
    }

    /**
     * Returns null when no region has been stored or reading the preferences fails.
     */
    public static String getLastSentOpenRegion(Context context)
    {
        String lastRegion = null;

        try {
            Context appContext = context.getApplicationContext();
            SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

            lastRegion = preferences.getString("dgs_regionCode", null);
        } catch (Throwable t) {
            Log.e(TAG, "getLastSentOpenRegion exception: ", t);
        }

        return lastRegion;
    }

    private static final int INDEX_OF_DIMENSION_FIELD = 1;
    /**
     * Preference file name shared by the region getter and setter.
     */
    private static final String PREFERENCES_KEY = "ru.selranex.statistic.ANALYTICS_TRACKER";

    /**
     * Skips null, empty and "Universe" codes, so such a region never replaces the stored one.
     * commit() writes synchronously on the calling thread, and the return value is always null.
     */
    private static String setLastSentOpenRegion(Context context, String lastRegion)
    {
        try {
            if (lastRegion != null && !lastRegion.isEmpty() && !lastRegion.equals("Universe"))
            {
                //Store last sent opened region to SharedPreferences.
                Context appContext = context.getApplicationContext();
                SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("dgs_regionCode", lastRegion);
                editor.commit();
            }
        } catch (Throwable t) {
            Log.e(TAG, "setLastSentOpenRegion exception: ", t);
        }

        return null;
    }

    /**
     * True only when every bit of flag is set in flags: with flag 0x8, flags 0xFF or 0x8 give
     * true, and 0x7 gives false.
     */
    private static boolean isFlagSet(final int flag, final int flags)
    {
        return (flags & flag) == flag;
    }
}
