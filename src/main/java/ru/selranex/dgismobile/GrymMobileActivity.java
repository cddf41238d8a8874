package ru.selranex.dgismobile;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.QtSurface;
import org.qtproject.qt5.android.bindings.QtActivity;

import ru.selranex.androidhelpers.AndroidScreenOrientationHelper;
import ru.selranex.androidhelpers.DesktopUtils;
import ru.selranex.androidhelpers.ToastHelper;
import ru.selranex.androidhelpers.VoiceRecognitionListener;
import ru.selranex.firebase.GrymFirebaseConfig;
import ru.selranex.firebase.GrymFirebaseMessagingService;
import ru.selranex.firebase.GrymFirebaseReceiverActivity;
import ru.selranex.gmbase.GrymGlDetectorActivity;
import ru.selranex.hms.HarmonyWatchHelper;
import ru.selranex.logging.Log;
import ru.selranex.qsdk.BatteryPermissions;
import ru.selranex.qsdk.GrymTrace;
import ru.selranex.qsdk.Jurisdiction;
import ru.selranex.qsdk.LogElapsed;
import ru.selranex.qsdk.NotificationChannels;
import ru.selranex.qsdk.SystemInformationCollector;
import ru.selranex.qsdk.V4options;
import ru.selranex.referral.ReferralStorage;
import ru.selranex.socialnetwork.SocialNetworkManager;
import ru.selranex.socialnetwork.SocialNetworkManagerListener;
import ru.selranex.statistic.AnalyticsTracker;
import ru.selranex.statistic.FabricProvider;

/**
 * The activity instance is reachable through the static mWeakInstance. The native pointer, social
 * network manager, SMS retriever, stop flag and map-mode flags are static too, so they outlive one
 * activity object and are shared with any later instance in the same process.
 */
public class GrymMobileActivity extends QtActivity
{
    private static final String TAG = "Grym/GrymMobile";

    /**
     * Key of the nested bundle written by the lifecycle saved-state registry; ClearSaveBundle
     * looks inside it for a second copy of the fragment entry.
     */
    final static String LC_BUNDABLE_SAVED_STATE_REGISTRY = "androidx.lifecycle.BundlableSavedStateRegistry.key";
    /**
     * Bundle key under which the support fragment manager stores its fragments; ClearSaveBundle
     * removes it at both levels so super.onCreate finds no saved fragments to re-create.
     */
    final static String FRAGMENTS_SUPPORT_TAG = "android:support:fragments";

    /**
     * Boolean extra that processIntent sets on every intent it goes on to handle. An intent that
     * already carries true is skipped, and the shortlink path sets it back to false on its copy so
     * the resolved intent is processed.
     */
    private static final String mAlreadyRecievedKey = "already recieved";
    /**
     * Request codes for startActivityForResult and startIntentSenderForResult. onActivityResult
     * checks every code here except the auth code explicitly; any unmatched code, the auth one
     * included, goes to the social network manager, so a new code must not reuse one of these
     * values.
     */
    private static final int c_gl_activity_code_ = 2;
    private static final int c_auth_activity_code_ = 1;
    private static final int c_web_activity_code = 7;
    private static final int c_image_capture_activity_code_ = 3;
    private static final int c_image_file_activity_code_ = 4;
    private static final int c_voice_input_activity_code_ = 5;
    private static final int c_credential_picker_request = 6;
    /**
     * Default bar colors applied in onAttachedToWindow; setStatusBarColorNative and
     * setNavigationBarColorNative can replace them later.
     */
    public static final int c_default_status_bar_color = 0x33000000;
    public static final int c_default_navigation_bar_color = 0xFF000000;

    /**
     * Name of a boolean extra; an intent that sets it makes processIntent call stopApplication and
     * skip every other kind of handling.
     */
    public static final String COMMAND_STOP = "ru.selranex.dgismobile.GrymMobileActivity.STOP";

    /**
     * Held weakly so this static field does not keep a destroyed activity from being collected;
     * getInstance and reportFatalInstallationErrorStatic return or use null once it is gone.
     */
    private static WeakReference<GrymMobileActivity> mWeakInstance;

    /**
     * Process-wide guard: stopApplication saves state and calls nativeStopApplication only while
     * this is false, so a repeated stop command does nothing more.
     */
    private static boolean mStopApplicationCalled;
    /**
     * Created on the first SMS request and reused afterwards, holding the weak activity reference
     * rather than the activity itself.
     */
    private static SmsCodeRetriever mSmsCodeRetriever;

    /**
     * Cache for useMapInSeparateView: once the initialized flag is set, the stored mode is
     * returned without checking the API level again.
     */
    private static boolean mMapSurfaceModeInitialized;
    private static boolean mMapSurfaceSeparateView = true;

    // Native state string: loaded from the saved instance state in onCreate()
    // and refreshed from the native code in onSaveInstanceState().
    private volatile String saved_native_instance_state_ = null;

    /**
     * Pending external command and its referrer, written by processIntent and showDownloads and
     * cleared by getOpenCommand and getOpenCommandReferrer. volatile makes a write made on one
     * thread visible to a reader on another.
     */
    private volatile String command_string_ = "";
    private volatile String command_referrer_ = "";
    /**
     * Push journal payload taken from NotificationReceiver in onCreate and again for deeplinks
     * after the first intent; search and downloads clear it, and getPushJournalData hands it over
     * once.
     */
    private String push_journal_data_ = null;
    /**
     * Last accepted deeplink as text; unlike command_string_ it is not cleared when
     * getOriginalDeeplink reads it.
     */
    private String deeplink_string_ = "";
    /**
     * Elapsed-time logger started in onCreate; its phases mark the end of onCreate and the splash
     * removal, and it supplies mLaunchTime and timeSinceOnCreate.
     */
    private LogElapsed log_activity_time_ = null;
    /**
     * The last intent object passed to processIntent. onResume calls processIntent with
     * getIntent() on every resume, and this identity check keeps the same object from being
     * handled twice.
     */
    private Intent intentLast_ = null;

    private String mRequestedImage = "";

    /**
     * Splash view added by setJavaSplash; removeJavaSplashAnimated sets it to null as soon as the
     * fade starts, so a second removal only releases the orientation lock.
     */
    private View mSplash = null;
    private ViewGroup mRootView = null;
    /**
     * Set in onCreate as the inverse of hasSoftKeys; when true, setJavaSplash shrinks the splash
     * layouts by 48 dp.
     */
    private boolean mHasHardwareKeys = false;

    /**
     * Orientation lock taken in lockCurrentOrientation while the splash is shown and released by
     * releaseOrientation; null when no lock was taken.
     */
    private AndroidScreenOrientationHelper.LockerOrientationInfo mOrientationLockerInfo = null;
    /**
     * Counts onPause calls. The launch time is recorded only while this count does not exceed
     * mActivityPausesAllowedToRecordStartTime, which onCreate raises by one when the GL detector
     * call returns true.
     */
    private long mActivityPauseCount = 0;
    private long mActivityPausesAllowedToRecordStartTime = 0;

    /**
     * Created in createMapSurfaceView and forwarded onStart and onStop; it stays null if creation
     * threw, which is why those callbacks check it.
     */
    private MapSurfaceView mMapSurfaceView = null;
    private ThemeManager mThemeManager = null;
    /**
     * Reads the native state string from the saved bundle in onCreate and writes it back in
     * onSaveInstanceStateImpl.
     */
    private NativeStateSaver mNativeSaver = null;

    private final ArrayList<Fragment> permResultsSubscriberFragments = new ArrayList<>();
    /**
     * Fragments whose views get the first chance at touches in dispatchTouchEvent and which
     * receive permission results. addFragment and the tagged fragment registration near the end of
     * the class add to it.
     */
    private final ArrayList<Fragment> mFragments_ = new ArrayList<>();

    /**
     * Back handlers in registration order; the first one that returns true consumes back keys,
     * touches and generic motion events.
     */
    private final ArrayList<SystemBackHandler> mSystemBackHandlers = new ArrayList<>();

    /**
     * Launch duration in milliseconds measured when the splash is removed; it stays -1 if the
     * activity was paused too often during start or the splash was never removed.
     */
    public long mLaunchTime = -1;

    /**
     * View hidden in onPause, held weakly so a surface that Qt drops can be collected;
     * showHiddenView makes it visible again and then clears this field.
     */
    WeakReference<View> mHiddenView = null;

    /**
     * Number of processIntent calls on this instance; the value 1 marks the launching intent. That
     * decides whether a Firebase click stops the process or finishes the activity, and whether a
     * deeplink re-reads push data.
     */
    private long mIntentNumber = 0;

    /**
     * Version-code threshold passed to the push token refresh that setActivityUtilPtr schedules.
     */
    private final static int DELETE_PUSH_TOKENS_OLDER_THAN_VERSION_CODE = 238;

    /**
     * Forwards a memory trim level to native code only when the pointer is set; otherwise the
     * event is dropped. Any Throwable, including UnsatisfiedLinkError, is logged, and the trace
     * section closes on both paths.
     */
    public static void sendTrimMemory(int level)
    {
        if (nativeActivityUtilPtr_ != 0)
        {
            Log.d(TAG, "Sending trim memory event with level = " + level);
            try
            {
                GrymTrace.beginSection("nativeTrimMemory");
                nativeTrimMemory(nativeActivityUtilPtr_, level);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "nativeTrimMemory exception: ", e);
            }
            GrymTrace.endSection();
        }
    }

    public ThemeManager getThemeManager()
    {
        return mThemeManager;
    }

    /**
     * Returns true only when native code was reached without an exception, so a caller can tell a
     * delivered update from one that has to be retried later.
     */
    public static boolean sendPushTokenUpdated()
    {
        if (nativeActivityUtilPtr_ != 0)
        {
            try
            {
                nativePushTokenUpdated(nativeActivityUtilPtr_);
                return true;
            }
            catch (Throwable e)
            {
                Log.e(TAG, "sendPushTokenUpdated exception: ", e);
            }
        }
        return false;
    }

    /**
     * Same guarded pattern as sendPushTokenUpdated, but without a result: the notification is lost
     * while the native pointer is zero.
     */
    public static void sendReferralChanged()
    {
        if (nativeActivityUtilPtr_ != 0)
        {
            try
            {
                nativeReferralChanged(nativeActivityUtilPtr_);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "sendReferralChanged exception: ", e);
            }
        }
    }

    /**
     * Asks native code to start an automatic update when the pointer is set; failures are only
     * logged.
     */
    public static void sendStartAutoUpdate()
    {
        if (nativeActivityUtilPtr_ != 0)
        {
            try
            {
                nativeStartAutoUpdate(nativeActivityUtilPtr_);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "sendStartAutoUpdate exception: ", e);
            }
        }
    }

    /**
     * Push token together with the transport that issued it. The no-argument form holds an empty
     * token labelled FCM and serves as the result when no token is available.
     */
    public static class TokenInfo
    {
        public static final String TRANSPORT_FCM = "fcm";
        public static final String TRANSPORT_HCM = "hcm";

        public String token = "";
        public String transport = TokenInfo.TRANSPORT_FCM;

        public TokenInfo() { }

        public TokenInfo(String token, String transport)
        {
            this.token = token;
            this.transport = transport;
        }
    }

    /**
     * Hands an authentication result intent to the social network manager with zero request and
     * result codes; ignored until initializeSocialNetworks has created the manager.
     */
    public void processAuth(Intent intent)
    {
        if (mSocialNetworkManager != null)
            mSocialNetworkManager.handleActivityResult(0, 0, intent);
    }

    /**
     * Returns the Firebase token as an FCM TokenInfo. A null or empty token, or any exception,
     * yields the empty default instead of null, so callers need no null check.
     */
    public static TokenInfo getCurrentPushToken(Context context)
    {
        try
        {
            String token = GrymFirebaseMessagingService.getCurrentPushToken();
            if (token != null && !token.isEmpty())
                return new TokenInfo(token, TokenInfo.TRANSPORT_FCM);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getCurrentPushToken exception: ", e);
        }
        return new TokenInfo();
    }

    /**
     * getRealMetrics covers the whole display, while getMetrics leaves out system decorations such
     * as a software navigation bar, so any positive gap in either dimension means soft keys.
     * Example: real 1080x2340 against 1080x2214 leaves a 126 px gap and gives true; equal sizes
     * give false.
     */
    public static boolean hasSoftKeys(Activity activity)
    {
        GrymTrace.beginSection("GrymActivity.hasSoftKeys");
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Так получаем размер экрана везде, где есть встроенная кнопка "назад"
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        // А так на экранах с настоящей физической кнопкой
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // Теперь проверяем
        boolean res = realWidth - displayWidth > 0 || realHeight - displayHeight > 0;
        GrymTrace.endSection();
        return res;
    }


    /**
     * System dark-theme changes reach the theme manager only on API 29 and later; older versions
     * only log. Errors are logged so none escapes the configuration callback.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                mThemeManager.invalidateThemeForConfig(newConfig);
            }
            else
            {
                Log.i(TAG, "[InstanceState] onConfigurationChanged: system dark theme not available");
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "[InstanceState] onConfigurationChanged: " + e);
        }
    }

    /**
     * Handlers added here are consulted by onKeyDown and by every touch and generic-motion
     * dispatch; each stays until unregisterSystemBackHandler removes it.
     */
    public void registerSystemBackHandler(SystemBackHandler handler)
    {
        mSystemBackHandlers.add(handler);
    }

    /**
     * List.remove(Object) drops only the first equal entry, so a handler registered twice needs
     * two calls to go away completely.
     */
    public void unregisterSystemBackHandler(SystemBackHandler handler)
    {
        try
        {
            mSystemBackHandlers.remove(handler);
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "GrymActivity.removeFragment.unregisterSystemBackHandler: " + e);
        }
    }

    /**
     * For the back key, handlers are asked in registration order and the first true stops the key.
     * Other keys, and back presses no handler takes, go on to QtActivity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            for(SystemBackHandler systemBackHandler : mSystemBackHandlers)
            {
                if (systemBackHandler.handleBackPressed())
                {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hit-tests recursively. The raw touch point is compared with the container's visible
     * rectangle, the event is offered to the container, then each touchable view is tried in turn,
     * and the method returns true as soon as one consumes it. Null or non-visible containers and
     * points outside the rectangle return false without dispatching.
     */
    private boolean iterateTouchEvent(View container, MotionEvent event)
    {
        if (container != null && container.getVisibility() == View.VISIBLE)
        {
            Rect containerRect = new Rect();
            container.getGlobalVisibleRect(containerRect);
            if (!containerRect.contains((int)event.getRawX(), (int)event.getRawY()))
            {
                return false;
            }

            if (container.dispatchTouchEvent(event)){
                return true;
            }
            ArrayList<View> touchables = container.getTouchables();
            for (View child : touchables) {
                if (iterateTouchEvent(child, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registered fragment views get the event first, in list order. Once one consumes it, the
     * return value comes from that fragment view's onTouchEvent. Otherwise a back handler
     * returning true swallows the touch before Qt's normal dispatch sees it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        for(Fragment fragment : mFragments_)
        {
            if (iterateTouchEvent(fragment.getView(), ev))
            {
                return fragment.getView().onTouchEvent(ev);
            }
        }

        for(SystemBackHandler systemBackHandler : mSystemBackHandlers)
        {
            if (systemBackHandler.handleBackPressed())
            {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Touches that reach the activity itself go through the same back-handler check before
     * QtActivity handles them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        for(SystemBackHandler systemBackHandler : mSystemBackHandlers)
        {
            if (systemBackHandler.handleBackPressed())
            {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Generic motion events, such as mouse or joystick input, get the same back-handler check
     * before the default handling.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        for(SystemBackHandler systemBackHandler : mSystemBackHandlers)
        {
            if (systemBackHandler.handleBackPressed())
            {
                return true;
            }
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * Removes the first equal entry from the routing list only; the fragment manager is not
     * touched.
     */
    public void removeFragment(Fragment fragment)
    {
        try {
            mFragments_.remove(fragment);
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "GrymActivity.removeFragment.IndexOutOfBoundsException: " + e);
        }
    }

    /**
     * Only records the fragment for touch routing and permission results; it is not added to the
     * fragment manager here.
     */
    public void addFragment(Fragment fragment)
    {
        mFragments_.add(fragment);
    }

    /**
     * m_loader is assigned in the constructor so the custom loader is in place before onCreate
     * runs.
     */
    public GrymMobileActivity()
    {
        super();
        m_loader = new GrymActivityLoader(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        GrymTrace.beginSection("GrymActivity.onCreate");
        FabricProvider.activityInState(FabricProvider.ActivityState.onCreate);
        // The weak instance is set first so static helpers such as
        // reportFatalInstallationErrorStatic can reach this activity during the rest of onCreate,
        // including from the background task below.
        mWeakInstance = new WeakReference<>(this);
        mHasHardwareKeys = !hasSoftKeys(GrymMobileActivity.this);
        ShutdownController.setActivity(this);
        mThemeManager = new ThemeManager(getApplicationContext(), getResources().getConfiguration());
        mNativeSaver = new NativeStateSaver(getApplicationContext());
        GrymMobileApplication.log_application_time_.endPhase("ToCreateActivityInstance");
        log_activity_time_ = new LogElapsed("ActivityTimeSinceOnCreate");

        V4options.forget();
        push_journal_data_ = NotificationReceiver.getPushData();

        Log.d(TAG, "[processIntent][push] In onCreate: " + (push_journal_data_ == null ? "null" : push_journal_data_.length()));

        // Part of the initialization runs in a background thread in parallel with QtActivity.onCreate().
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The task runs while super.onCreate executes below. The single-thread executor is shut
        // down at once, which lets the submitted task finish but accepts no further work.
        Future<String> future = executor.submit(new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                GrymFirebaseConfig.getInstance(GrymMobileActivity.this);

                SocialNetworkManager.initialize(getApplication());
                initializeSocialNetworks();

                UpdateReceiver.scheduleJob(getApplicationContext());

                // A crash tag left by the previous start is removed and reported.
                String result = null;
                // A crash tag left under the app's external files directory by an earlier run is
                // deleted, and the task returns the crash message; a null result means no tag was
                // found.
                File crashTagFile = new File("/sdcard/Android/data/" + getPackageName() + "/files/logs/crash_tag.txt");
                if (crashTagFile.exists())
                {
                    crashTagFile.delete();
                    result = getResources().getString(R.string.crash_occured_during_the_previous_start);
                }

                return result;
            }
        });
        executor.shutdown();

        // Fragment state is stripped before super.onCreate so the fragment manager does not
        // restore fragments from the bundle.
        ClearSaveBundle(savedInstanceState);

        try
        {
            try
            {
                GrymTrace.beginSection("QtActivity.onCreate");
                super.onCreate(savedInstanceState);
            }
            catch (Fragment.InstantiationException fragmentInstantiationError)
            {
                // A fragment that cannot be re-created is logged and start-up continues. Any other
                // exception from QtActivity.onCreate shows the installation error dialog and
                // returns before the background result is awaited.
                Log.e(TAG, "Fragment.InstantiationException: " + fragmentInstantiationError);
                Log.w(TAG, "OnCreate Fragment.InstantiationException stackTrace: " + android.util.Log.getStackTraceString(fragmentInstantiationError));
                Log.w(TAG, "savedInstanceState: " + savedInstanceState.toString());
            }
            catch (Throwable e)
            {
                Log.e(TAG, "Exception in QtActivity.onCreate: " + e);
                reportFatalInstallationError();
                return;
            }
            finally
            {
                GrymTrace.endSection();
            }
        }
        catch (Throwable e)
        {
            // Outer guard for failures in the error handling itself: the exception text is shown
            // in the exit dialog and onCreate ends.
            Log.e(TAG, "Unhandled exception in QtActivity.onCreate: ", e);
            showError("Fatal exception in onCreate: " + e);
            return;
        }

        // Waiting background work to finish
        try
        {
            GrymTrace.beginSection("GrymActivity.onCreate.waitBackgroundInit");
            // future.get blocks the UI thread until the background task ends. A non-null result is
            // the crash-tag message, which is placed before the storage or installation advice in
            // the error dialog.
            String bgInitializationResult = future.get();
            if (bgInitializationResult != null)
                reportFatalInstallationError(bgInitializationResult);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Background result exception: " + e);
        }
        finally
        {
            GrymTrace.endSection();
        }

        if (savedInstanceState != null)
        {
            Log.i(TAG, "[InstanceState] There is a saved instance state.");
            // The native state string is read only when a saved bundle exists; it stays available
            // through savedNativeInstanceState until clearSavedNativeInstanceState resets it.
            saved_native_instance_state_ = mNativeSaver.loadNativeStateFromBundle(savedInstanceState);
            if (saved_native_instance_state_ != null && saved_native_instance_state_.length() > 0)
            {
                Log.i(TAG, "[InstanceState] There is also a saved native instance state, size = " +
                        saved_native_instance_state_.length());
            }
        }
        else
        {
            Log.i(TAG, "[InstanceState] There's no saved instance state.");
        }

       KeepaliveService.setActivity(this);

        // When the detector call returns true, one extra pause is tolerated before
        // shouldRecordStartTimeToStatistics stops reporting the launch time.
        if (GrymGlDetectorActivity.RunDetectorIfNeeded(this, c_gl_activity_code_))
        {
            ++mActivityPausesAllowedToRecordStartTime;
        }

        log_activity_time_.endPhase("ToEndOnCreate");

        // The splash is appended as the last child of the root view, so it is drawn over children
        // added earlier; the map surface view is created next and inserted at index 0 of the Qt
        // delegate.
        setJavaSplash();

        createMapSurfaceView();

        startNetworkMonitoring();

        ReferralStorage.initReferral(getApplicationContext());

        // Notification channels and topic subscriptions are set up with a delay after the start.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                NotificationChannels.initialize(getApplicationContext());
                GrymFirebaseMessagingService.subscribeToTopics();
            }
        }, 15000);

        testFunction();
        GrymTrace.endSection();
    }

    private void testFunction()
    {
    }

    /**
     * Shows a long toast when the developer setting that finishes every activity on leaving it is
     * on, reading Settings.System with 0 as the default. Read failures are only logged.
     * removeJavaSplash runs it once the splash goes away.
     */
    private void checkForWeirdSystemSettings()
    {
        try
        {
            if (Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1)
            {
                Log.w(TAG, "checkForWeirdSystemSettings: \"always finish activities\" is ON!");
                ToastHelper.showToast(this, getResources().getString(R.string.always_finish_activities_warning), Toast.LENGTH_LONG);
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Exception when checking for developer options: ", e);
        }
    }

    /**
     * Set through the public static method once the native activity counterpart exists; until then
     * connectivity broadcasts are ignored instead of calling into native code.
     */
    private static volatile boolean mAndroidGrymMobileActivityCppCreated = false;
    public static void androidGrymMobileActivityCppCreated()
    {
        mAndroidGrymMobileActivityCppCreated = true;
    }

    private BroadcastReceiver mNetworkStateReceiver = null;

    /**
     * The receiver created here is kept in a field so onDestroy can unregister it. Each
     * connectivity broadcast only asks native code to re-check the network; exceptions are logged
     * inside onReceive.
     */
    private void startNetworkMonitoring()
    {
        mNetworkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    if (mAndroidGrymMobileActivityCppCreated)
                        nativeCheckNetworkState();
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "CONNECTIVITY_ACTION onReceive exception: ", e);
                }
            }
        };
        // CONNECTIVITY_ACTION broadcasts are delivered on the main thread until onDestroy
        // unregisters the receiver.
        registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static SocialNetworkManager mSocialNetworkManager;

    /**
     * Runs on the onCreate background thread and creates the static manager only once per process.
     * Later activity instances reuse it, and with it the listener from the first instance.
     */
    private void initializeSocialNetworks()
    {
        try
        {
            GrymTrace.beginSection("GrymTrace.initializeSocialNetworks");
            if (mSocialNetworkManager == null)
            {
                LogElapsed start_social_timer = new LogElapsed("StartSocialNetwork");
                Log.i(TAG, "initializeSocialNetworks");
                mSocialNetworkManager = new SocialNetworkManager(GrymMobileActivity.this);
                mSocialNetworkManager.setSocialNetworkManagerListener(new SocialNetworkManagerListener() {
                    @Override
                    public void login(SocialNetworkManager.NetworkType type, String id, String name, String email, String token, String tokenType) {
                        try
                        {
                            Log.i(TAG, "SocialNetworkManagerListener.login " + type.name());
                            // type.ordinal() sends the enum position, so reordering NetworkType
                            // constants changes the numbers native code receives.
                            nativeAuthenticationSuccess(type.ordinal(), id, name, email, token, tokenType);
                        }
                        catch (UnsatisfiedLinkError e)
                        {
                            Log.w(TAG, "nativeAuthenticationSuccess UnsatisfiedLinkError: " + e);
                            // When the native library is not linked yet, the login is kept in the
                            // manager; setActivityUtilPtr later calls restoreCredentials, and that
                            // listener reports through nativeAuthenticationRestore.
                            if (mSocialNetworkManager != null)
                                mSocialNetworkManager.storeCredentials(type, id, name, email, token, tokenType);
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "nativeAuthenticationSuccess throwable: ", e);
                        }
                    }

                    @Override
                    public void cancel(SocialNetworkManager.NetworkType type) {
                        try
                        {
                            Log.i(TAG, "SocialNetworkManagerListener.cancel " + type.name());
                            nativeAuthenticationCancel(type.ordinal());
                        }
                        catch (UnsatisfiedLinkError e)
                        {
                            Log.w(TAG, "nativeAuthenticationCancel UnsatisfiedLinkError: " + e);
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "nativeAuthenticationCancel throwable: ", e);
                        }
                    }

                    @Override
                    public void error(SocialNetworkManager.NetworkType type, String message) {
                        try
                        {
                            Log.i(TAG, "SocialNetworkManagerListener.error " + type.name() + ": " + message);
                            nativeAuthenticationError(type.ordinal(), message);
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "nativeAuthenticationError throwable: ", e);
                        }
                    }
                });
                start_social_timer.end();
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            // Native calls made while the library is not loaded raise UnsatisfiedLinkError; it is
            // logged apart from other failures, and the trace section still closes in finally.
            Log.e(TAG, "initializeSocialNetworks failed because app is not fully linked yet: " + e);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "initializeSocialNetworks exception: ", e);
        }
        finally
        {
            GrymTrace.endSection();
        }
    }

    /**
     * Static entry for code that has no activity reference. With setupLooper true, a Looper is
     * first prepared on the calling thread, which showError's Looper.loop needs off the main
     * thread. Looper.prepare throws if the thread already has one; that is logged and the report
     * still goes ahead.
     */
    public static void reportFatalInstallationErrorStatic(boolean setupLooper)
    {
        try
        {
            if (mWeakInstance != null)
            {
                GrymMobileActivity instance = mWeakInstance.get();
                if (instance != null)
                {
                    if (setupLooper)
                    {
                        try
                        {
                            Looper.prepare();
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "reportFatalInstallationErrorStatic: call to Looper.prepare() failed: ", e);
                        }
                    }
                    instance.reportFatalInstallationError();
                    return;
                }
            }
            Log.e(TAG, "reportFatalInstallationErrorStatic: null activtiy instance!");
        }
        catch (Throwable e)
        {
            Log.e(TAG, "reportFatalInstallationErrorStatic exception: ", e);
        }
    }

    /**
     * Returns null both before any onCreate and after the activity has been collected.
     */
    public static GrymMobileActivity getInstance()
    {
        if (mWeakInstance != null)
            return mWeakInstance.get();
        return null;
    }

    public void reportFatalInstallationError()
    {
        reportFatalInstallationError(null);
    }

    /**
     * Picks the message by the FLAG_EXTERNAL_STORAGE bit of the package. When installed on
     * external storage the user is asked to move the app, and the exit button first opens the app
     * settings. A non-empty tip goes before the message with a blank line between: tip "T" gives
     * "T\n\n" followed by the message.
     */
    public void reportFatalInstallationError(String tip)
    {
        try
        {
            PackageManager pm = getPackageManager();
            boolean appInstalledOnExternalStorage = (pm.getPackageInfo(getPackageName(), 0).applicationInfo.flags &
                            ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;

            Log.d(TAG, "App installed to SD card? " + appInstalledOnExternalStorage);

            if (appInstalledOnExternalStorage)
            {
                final String question = getResources().getString(R.string.please_move_app_to_internal_memory);
                showError(((tip != null && !tip.isEmpty()) ? (tip + "\n\n" + question) : question), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DesktopUtils.showApplicationSettings(GrymMobileActivity.this);
                    }
                });
            }
            else
            {
                final String reportError = getResources().getString(R.string.app_not_installed_correctly);
                showError((tip != null && !tip.isEmpty()) ? (tip + "\n\n" + reportError) : reportError);
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "reportFatalInstallationError exception: ", e);
        }
    }

    public void showError(final String message)
    {
        showError(message, null);
    }

    /**
     * Shows a dialog that cannot be dismissed; its only button runs before_abort, finishes the
     * activity and ends the process through System.exit. Looper.loop then runs the current
     * thread's message queue, so this call does not return while that loop keeps running.
     * Exceptions, including one from loop on a thread without a Looper, are logged.
     */
    public void showError(final String message, final Runnable before_abort)
    {
        try
        {
            Log.e(TAG, "showError: " + message);

            FabricProvider.errorDialogShown(message);

            new AlertDialog.Builder(GrymMobileActivity.this)
                    .setTitle(R.string.app_name_dgismobile)
                    .setMessage(message)
                    .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (before_abort != null)
                                before_abort.run();
                            Log.e(TAG, "Exiting because of an error: " + message);
                            GrymMobileActivity.this.finish();
                            GrymMobileActivity.this.stopVM();
                        }
                    }).setCancelable(false).show();
            Looper.loop();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "showError for \"" + message + "\" raised an exception: ", e);
        }
    }

    /**
     * The string loaded from the saved bundle in onCreate; null when there was none or after
     * clearSavedNativeInstanceState.
     */
    public String savedNativeInstanceState()
    {
        return saved_native_instance_state_;
    }

    public void clearSavedNativeInstanceState()
    {
        saved_native_instance_state_ = null;
    }

    /**
     * Asks native code for a fresh state string when the pointer is set, mapping null to an empty
     * string. Without the pointer, the string loaded in onCreate is saved again, so a second save
     * before native start-up keeps it. If anything throws, an empty state is written so the bundle
     * still gets an entry. isTerminating goes to NativeStateSaver unchanged.
     */
    private void onSaveInstanceStateImpl(Bundle outState, Boolean isTerminating)
    {
        try
        {
            String native_state = saved_native_instance_state_;

            if (nativeActivityUtilPtr_ != 0)
            {
                native_state = nativeOnSaveInstanceState(nativeActivityUtilPtr_);
                if (native_state == null || native_state.length() == 0)
                {
                    Log.i(TAG, "[InstanceState] onSaveInstanceState: returned native state is empty.");
                    native_state = "";
                }
                else
                {
                    Log.i(TAG, "[InstanceState] onSaveInstanceState: got new native state, length: " +
                            native_state.length());
                }
            }
            else
            {
                Log.i(TAG, "[InstanceState] onSaveInstanceState: nativeActivityUtilPtr is null.");
            }
            mNativeSaver.saveNativeStateToBundle(outState, native_state, isTerminating);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Exception in onSaveInstanceState: ", e);
            mNativeSaver.saveNativeStateToBundle(outState, "", isTerminating);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            GrymTrace.beginSection("GrymActivity.onSaveInstanceState");
            
            Log.i(TAG, "[InstanceState] onSaveInstanceState");
            // Native state is written before super.onSaveInstanceState; fragment entries are
            // removed after it, so the stored bundle carries no fragment state.
            onSaveInstanceStateImpl(outState, false);
            super.onSaveInstanceState(outState);

        }
        catch (Throwable e)
        {
            Log.e(TAG, "Exception in onSaveInstanceState (outer): ", e);
        }
        GrymTrace.endSection();


        ClearSaveBundle(outState);
    }

    /**
     * A null bundle is ignored. The fragment key is removed at the top level and inside the
     * saved-state registry bundle when that nested bundle exists.
     */
    private void ClearSaveBundle(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            return;
        }
        savedInstanceState.remove(FRAGMENTS_SUPPORT_TAG);
        Bundle savedRegistryState = savedInstanceState.getBundle(GrymMobileActivity.LC_BUNDABLE_SAVED_STATE_REGISTRY);
        if (savedRegistryState != null)
        {
            savedRegistryState.remove(FRAGMENTS_SUPPORT_TAG);
        }
    }

    /**
     * Crash reports get the user id unless jurisdiction rules call for anonymization, in which
     * case the fixed id "anonymous" is used. The analytics tracker receives the other parameters
     * but never userId.
     */
    public void startStatistics(String AppMetricaApiKey, String deviceInfo, String userId, String version, String buildNumber, String channelId, String region)
    {
        GrymTrace.beginSection("GrymActivity.startStatistics");
        if (!Jurisdiction.anonymize(this))
            FabricProvider.setIdentifier(userId);
        else
            FabricProvider.setIdentifier("anonymous");

        AnalyticsTracker.createInstance(
                this,
                AppMetricaApiKey,
                deviceInfo,
                version,
                buildNumber,
                channelId,
                region);
        GrymTrace.endSection();
    }

    @Override
    protected void onStart()
    {
        GrymTrace.beginSection("GrymActivity.onStart");
        Log.i(TAG, "onStart");
        FabricProvider.activityInState(FabricProvider.ActivityState.onStart);

        // The map surface view is started after QtActivity.onStart and, in onStop, stopped after
        // QtActivity.onStop.
        super.onStart();

        if (mMapSurfaceView != null)
        {
            mMapSurfaceView.onStart();
        }

        GrymTrace.endSection();
    }

    /**
     * setIntent makes the new intent the one that onResume passes to processIntent. Exceptions
     * from super are logged so the intent is still stored.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
            Log.d(TAG, "onNewIntent: " + intent.toString());

        try
        {
            super.onNewIntent(intent);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "super.onNewIntent exception: ", e);
        }
        setIntent(intent);
    }

    /**
     * Depth-first search of the child views; returns the first QtSurface found, or null when the
     * subtree has none.
     */
    private static View findQtSurface(ViewGroup parent)
    {
        for (int child_index = 0; child_index < parent.getChildCount(); ++child_index)
        {
            View current_view = parent.getChildAt(child_index);
            if (current_view instanceof QtSurface)
            {
                return current_view;
            }
            if (current_view instanceof ViewGroup)
            {
                View result = findQtSurface((ViewGroup)current_view);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * INVISIBLE keeps the view's place in the layout, unlike GONE. A null view clears mHiddenView,
     * so the next showHiddenView has nothing to restore.
     */
    private void hideView(View view)
    {
        try
        {
            if (view != null)
            {
                mHiddenView = new WeakReference<View>(view);
                Log.d(TAG, "[HidingView] Hiding...");
                view.setVisibility(View.INVISIBLE);
            }
            else
            {
                mHiddenView = null;
                Log.w(TAG, "[HidingView] Can't hide null!");
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "[HidingView] Exception in hideView: ", e);
        }
    }

    /**
     * Restores visibility once and clears the weak reference whether or not the view still exists,
     * so each hide is matched by at most one show.
     */
    private void showHiddenView()
    {
        try
        {
            if (mHiddenView != null)
            {
                View view = mHiddenView.get();
                if (view != null)
                {
                    Log.d(TAG, "[HidingView] Showing...");
                    view.setVisibility(View.VISIBLE);
                }
                else
                {
                    Log.d(TAG, "[HidingView] View is gone.");
                }
                mHiddenView = null;
            }
            else
            {
                Log.w(TAG, "[HidingView] Can't show null!");
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "[HidingView] Exception in showHiddenView: ", e);
        }
    }

    /**
     * Searches under android.R.id.content for the Qt surface. If nothing is found, hideView
     * receives null and clears the remembered view.
     */
    private void hideQtSurface()
    {
        View view = null;

        try
        {
            View content = findViewById(android.R.id.content);
            if (content != null && content instanceof ViewGroup)
            {
                ViewGroup contentContainer = (ViewGroup)content;
                view = findQtSurface(contentContainer);
                if (view == null)
                {
                    Log.w(TAG, "[HidingView] failed to find QtSurface inside content ViewGroup!");
                }
            }
            else
            {
                Log.e(TAG, "[HidingView] Failed to find content ViewGroup!");
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "[HidingView] Exception in hideQtSurface: ", e);
        }

        hideView(view);
    }

    @Override
    protected void onPause()
    {
        GrymTrace.beginSection("GrymActivity.onPause");
        Log.i(TAG, "onPause");
        // Counted before anything else so shouldRecordStartTimeToStatistics sees every pause,
        // including ones during start-up.
        ++mActivityPauseCount;
        FabricProvider.activityInState(FabricProvider.ActivityState.onPause);

        // With the workaround on, the Qt surface is hidden and transition animations are disabled
        // on both sides of super.onPause. In gesture navigation the hide comes before
        // super.onPause, otherwise after it. Example: API 29 with gesture navigation hides first,
        // API 29 with buttons hides afterwards, and API 31 hides nothing.
        boolean useSurfaceHidingWorkaround = useSurfaceHidingWorkaround();

        // In gesture navigation mode the Qt surface is hidden before super.onPause(), otherwise after it.
        boolean hideBeforePause = useSurfaceHidingWorkaround && isInGestureMode();
        if (hideBeforePause)
            hideQtSurface();
        if (useSurfaceHidingWorkaround)
            overridePendingTransition(0, 0);

        try
        {
            super.onPause();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "super.onPause exception: ", e);
        }

        if (useSurfaceHidingWorkaround && !hideBeforePause)
            hideQtSurface();
        if (useSurfaceHidingWorkaround)
            overridePendingTransition(0, 0);
        GrymTrace.endSection();
    }

    @Override
    protected void onStop()
    {
        GrymTrace.beginSection("GrymActivity.onStop");
        Log.i(TAG, "onStop");
        FabricProvider.activityInState(FabricProvider.ActivityState.onStop);
        try
        {
            super.onStop();
            if (mMapSurfaceView != null)
            {
                mMapSurfaceView.onStop();
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "super.onStop exception: ", e);
        }
        GrymTrace.endSection();
    }

    @Override
    protected void onResume()
    {
        GrymTrace.beginSection("GrymActivity.onResume");
        Log.i(TAG, "onResume");
        FabricProvider.activityInState(FabricProvider.ActivityState.onResume);

        boolean useSurfaceHidingWorkaround = useSurfaceHidingWorkaround();

        // The surface hidden in onPause is made visible before super.onResume, and transition
        // animations are disabled again after it.
        if (useSurfaceHidingWorkaround)
        {
            showHiddenView();
            overridePendingTransition(0, 0);
        }

        try
        {
            super.onResume();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "onResume: exception in super.onResume: ", e);
        }

        try
        {
            // The current intent is processed on every resume; the identity check and the
            // already-received extra in processIntent keep a repeated intent from acting twice.
            if (getIntent() != null)
                processIntent(getIntent());
        }
        catch (Throwable e)
        {
            Log.e(TAG, "onResume: exception in processIntent: ", e);
        }

        FabricProvider.activityInState(FabricProvider.ActivityState.onResumed);

        if (useSurfaceHidingWorkaround)
            overridePendingTransition(0, 0);

        // A watch listener is added on every resume. Each callback reads both device flags again
        // when it fires and does nothing while the native pointer is zero.
        WearConnection.instance(getApplicationContext()).addUpdateSignals(new Runnable()
        {
            @Override
            public void run()
            {
                if (nativeActivityUtilPtr_ != 0)
                {
                    nativeWatchConnectionUpdate(
                            nativeActivityUtilPtr_,
                            "Wear OS",
                            WearConnection.instance(getApplicationContext()).seenNearbyDevices(),
                            WearConnection.instance(getApplicationContext()).seenNearbyDevicesWithCompanion());
                }
            }
        }).findNodes();

        // Same reporting for the second watch family; the two family strings tell native code
        // which connection changed.
        HarmonyWatchHelper.addUpdateSignals(new Runnable() {
            @Override
            public void run() {
                if (nativeActivityUtilPtr_ != 0)
                {
                    nativeWatchConnectionUpdate(
                            nativeActivityUtilPtr_,
                            "Harmony OS",
                            HarmonyWatchHelper.isDefaultDeviceAvailable(),
                            HarmonyWatchHelper.seenCompanionInstalled());
                }
            }
        });
        GrymTrace.endSection();
    }

    /**
     * Below API 29 the result is always false. The framework integer config_navBarInteractionMode
     * is looked up by name; a missing resource leaves 0, and only the value 2 counts as gesture
     * mode, so 0 or 1 gives false.
     */
    private boolean isInGestureMode()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;

        int gestureMode = 0;
        try
        {
            Resources resources = getResources();
            int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
            if (resourceId > 0)
            {
                gestureMode = resources.getInteger(resourceId);
            }
            Log.i(TAG, "Gesture mode: " + gestureMode);
            return gestureMode == 2;
        }
        catch (Throwable e)
        {
            Log.e(TAG, "isInGestureMode exception: ", e);
            return false;
        }
    }

    private boolean isShortlinkHost(String host)
    {
        return UriSmartOpener.shortlinkHosts().contains(host);
    }

    /**
     * Handles one intent. Duplicates are dropped first, then a stop command, a show-downloads
     * request, URI data, a search action or Firebase and notification extras are handled, checked
     * in that order.
     */
    private void processIntent(Intent intent)
    {
        try
        {
            GrymTrace.beginSection("GrymActivity.processIntent");
            ++mIntentNumber;
            Log.d(TAG, "[processIntent] " + mIntentNumber);
            if (intent != null)
            {
                if (Jurisdiction.anonymize(this))
                {
                    Log.d(TAG, "[processIntent] processIntent");
                }
                else
                {
                    Log.d(TAG, "[processIntent] processIntent: " + intent.toString());
                }

                try
                {
                    // Reading an extra unparcels the bundle, which can throw a RuntimeException
                    // for malformed extras; such an intent is dropped.
                    if (intent.getBooleanExtra(mAlreadyRecievedKey, false))
                    {
                        Log.d(TAG, "[processIntent] This intent was already recieved, ignoring.");
                        return;
                    }
                }
                catch (RuntimeException e)
                {
                    Log.e(TAG, "[processIntent] getBooleanExtra RuntimeException: " + e);
                    return;
                }
            }

            // Comparison by identity: the same object seen again is ignored, while an equal but
            // new intent is processed.
            if (intentLast_ == intent)
            {
                Log.d(TAG, "[processIntent] The same intent, ignoring.");
                return;
            }
            intentLast_ = intent;

            Log.d(TAG, "[processIntent] A new intent, continuing...");

            if (intent == null)
            {
                Log.d(TAG, "[processIntent] null intent?!");
                return;
            }

            // Stamped on the intent object itself, so if getIntent() returns it again later the
            // extra check above stops it.
            intent.putExtra(mAlreadyRecievedKey, true);

            if (intent.getBooleanExtra(COMMAND_STOP, false))
            {
                Log.i(TAG, "[ProcessIntent] Got stop command");
                stopApplication();
            }
            else
            {
                String referrer = intent.getStringExtra(Intent.EXTRA_REFERRER);

                if (intent.getBooleanExtra("ShowDownloads", false))
                {
                    Log.d(TAG, "[processIntent] Got \"show downloads\" intent...");

                    showDownloads(referrer);
                }
                else
                {
                    if (intent.getData() != null)
                    {
                        final Uri data = intent.getData();

                        if (Jurisdiction.anonymize(this))
                        {
                            Log.d(TAG, "[processIntent] [deeplink] Intent with URI data");
                        }
                        else
                        {
                            Log.d(TAG, "[processIntent] [deeplink] Intent URI data: " + data);
                        }

                        String scheme = data.getScheme();

                        // Shortlinks on http or https are resolved off the UI thread by reading
                        // the Location header of the response without following redirects.
                        // Processing of this intent ends here and continues in onPostExecute.
                        if (("http".equals(scheme) || "https".equals(scheme)) && isShortlinkHost(data.getAuthority()))
                        {
                            AsyncTask<Void, Void, Uri> task = new AsyncTask<Void, Void, Uri>() {
                                @Override
                                protected Uri doInBackground(Void... params) {
                                    try {
                                        if (Jurisdiction.anonymize(GrymMobileActivity.this))
                                        {
                                            Log.d(TAG, "[processIntent] [deeplink] Try to resolve redirect");
                                        }
                                        else
                                        {
                                            Log.d(TAG, "[processIntent] [deeplink] Try to resolve redirect for: " + data.toString());
                                        }
                                        HttpURLConnection conn = (HttpURLConnection) new URL(data.toString()).openConnection();
                                        conn.setInstanceFollowRedirects(false);

                                        String location = conn.getHeaderField("Location");
                                        if (location != null)
                                        {
                                            if (Jurisdiction.anonymize(GrymMobileActivity.this))
                                            {
                                                Log.d(TAG, "[processIntent] [deeplink] Got redirection URL");
                                            }
                                            else
                                            {
                                                Log.d(TAG, "[processIntent] [deeplink] Got redirection URL: " + location);
                                            }
                                            return Uri.parse(location);
                                        }

                                        Log.e(TAG, "[processIntent] [deeplink] Header \"Location\" not set in the response!");
                                    }
                                    catch (Throwable e)
                                    {
                                        Log.e(TAG, "[processIntent] [deeplink] Failed to resolve shortlink", e);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Uri resolvedUri)
                                {
                                    try
                                    {
                                        // The link goes to the external browser when no redirect
                                        // target came back, when the target is again a shortlink
                                        // host, when it is the listed information host, or when
                                        // its path is /404. In developer mode a toast also reports
                                        // the failure.
                                        if (resolvedUri == null || isShortlinkHost(resolvedUri.getHost()) || resolvedUri.getHost().equals("info.2gis.ru") || resolvedUri.getPath().equals("/404"))
                                        {
                                            Log.d(TAG, "[processIntent] [deeplink] Failed resolve full URL, try to open in browser...");
                                            if(V4options.devMode(GrymMobileActivity.this))
                                            {
                                                ToastHelper.showToast(getApplicationContext(),"Failed to resolve and open URL in 2GIS: " + data, Toast.LENGTH_LONG);
                                            }
                                            openUrlExternally(resolvedUri != null ? resolvedUri.toString() : data.toString());
                                        }
                                        else
                                        {
                                            Log.d(TAG, "[processIntent] [deeplink] Processing the intent further...");
                                            // The copy keeps the original action and extras with a
                                            // cleared marker and the resolved URI. A target that
                                            // is still a shortlink host is opened externally
                                            // above, so this re-entry cannot repeat on a shortlink
                                            // host.
                                            Intent newIntent = new Intent(intent);
                                            newIntent.putExtra(mAlreadyRecievedKey, false);
                                            newIntent.setData(resolvedUri);
                                            processIntent(newIntent);
                                        }
                                    }
                                    catch (Throwable e)
                                    {
                                        Log.e(TAG, "[processIntent] Failed to resolve shortlink", e);
                                    }
                                }
                            };
                            task.execute();
                            return;
                        }
                        else if ("geo".equals(scheme) ||
                                "dgis".equals(scheme) ||
                                "urbi".equals(scheme) ||
                                "google.navigation".equals(scheme) ||
                                "selranex".equals(scheme) ||
                                (("http".equals(scheme) || "https".equals(scheme)) && UriSmartOpener.hosts2gis().contains(data.getAuthority())) ||
                                (("http".equals(scheme) || "https".equals(scheme)) && "maps.google.com".equals(data.getAuthority()) && "/maps".equals(data.getPath())) ||
                                getPackageName().equals(scheme))
                        {
                            // Accepted schemes and hosts become the pending command. The native
                            // side is told right away when its pointer exists; otherwise the
                            // command waits for getOpenCommand.
                            command_string_ = data.toString();
                            command_referrer_ = referrer;
                            deeplink_string_ = data.toString();

                            // The launching intent keeps the push data read in onCreate; later
                            // deeplinks read it from NotificationReceiver again.
                            if (mIntentNumber > 1)
                            {
                                push_journal_data_ = NotificationReceiver.getPushData();
                                Log.d(TAG, "[processIntent][push] Got deeplink, data: " + (push_journal_data_ == null ? "null" : push_journal_data_.length()));
                            }

                            if (Jurisdiction.anonymize(this))
                            {
                                Log.d(TAG, "[processIntent] [deeplink] Got URI intent...");
                            }
                            else
                            {
                                Log.d(TAG, "[processIntent] [deeplink] Got URI intent: " + deeplink_string_);
                                FabricProvider.setString("DEEPLINK", command_string_);
                            }

                            if (nativeActivityUtilPtr_ != 0)
                            {
                                Log.d(TAG, "[processIntent] [deeplink] Sending to native app...");
                                try
                                {
                                    externalOpenCommandReceived(nativeActivityUtilPtr_);
                                }
                                catch (Throwable e)
                                {
                                    Log.e(TAG, "[processIntent] [deeplink] Exception in processIntent => URI handler: ", e);
                                }
                            }
                            else
                            {
                                Log.d(TAG, "[processIntent] [deeplink] Native app is not running at the moment, handle the URL later.");
                            }
                            return;
                        }
                        else
                        {
                            Log.i(TAG, "Can't match deeplink scheme or host: " + (Jurisdiction.anonymize(this) ? "..." : data));
                            // An unmatched URI is opened externally, and processing then continues
                            // with the action check below, since this branch does not return.
                            openUrlExternally(data.toString());
                        }
                    }

                    String action = intent.getAction();
                    if (action != null && (action.equals(Intent.ACTION_SEARCH) || action.equals("com.google.android.gms.actions.SEARCH_ACTION")))
                    {
                        String query = intent.getStringExtra(SearchManager.QUERY);
                        try{
                            // The query is URL-encoded into a geo URI. Example: "coffee shop"
                            // becomes "geo:0,0?q=coffee+shop". Push data is cleared so it is not
                            // tied to this search.
                            command_string_ = "geo:0,0?q=" + URLEncoder.encode(query, "utf-8");
                            command_referrer_ = referrer;
                            push_journal_data_ = null;
                            Log.d(TAG, "[processIntent][push] Voice input, clearing data");

                            if (!Jurisdiction.anonymize(this))
                            {
                                FabricProvider.setString("DEEPLINK", command_string_);
                            }

                            if (nativeActivityUtilPtr_ != 0)
                            {
                                if (Jurisdiction.anonymize(this))
                                {
                                    Log.d(TAG, "[processIntent] Send voice input to the app");
                                }
                                else
                                {
                                    Log.d(TAG, "[processIntent] Send voice input to the app: " + command_string_);
                                }
                                try
                                {
                                    externalOpenCommandReceived(nativeActivityUtilPtr_);
                                }
                                catch (Throwable e)
                                {
                                    Log.e(TAG, "[processIntent] Exception in processIntent => voice search: ", e);
                                }
                            }
                            else
                            {
                                Log.e(TAG, "[processIntent] Native app is not running after voice input!");
                            }
                        } catch(UnsupportedEncodingException e){
                            Log.e(TAG, "[processIntent] UnsupportedEncodingException when encoding geo URI: ", e);
                        }
                    }
                    else
                    {
                        if (intent.getExtras() != null)
                        {
                            Bundle firebaseExtras = intent.getExtras();

                            // A Firebase click is handled only if it differs from the last
                            // processed bundle. If the handler asks for re-creation while this is
                            // the launching intent, the process exits.
                            if (GrymFirebaseReceiverActivity.isFirebaseExtrasBundle(this, firebaseExtras))
                            {
                                Log.d(TAG, "[processIntent] Processing Firebase command in intent #" + mIntentNumber);
                                if (!GrymFirebaseReceiverActivity.bundleIsTheLastProcessedOne(this, firebaseExtras, true))
                                {
                                    // Обработка события, если оно не обработано ранее
                                    boolean recreate = GrymFirebaseReceiverActivity.processFirebaseBundle(this, firebaseExtras, false);
                                    if (mIntentNumber == 1 && recreate)
                                    {
                                        stopVM();
                                    }
                                    return;
                                }
                                else
                                {
                                    Log.d(TAG, "[processIntent] This Firebase click has been already processed.");
                                    // An already handled click that launched the activity finishes
                                    // it; in both cases the intent then falls through to
                                    // NotificationReceiver.
                                    if (mIntentNumber == 1)
                                    {
                                        finish();
                                    }
                                }
                            }
                        }

                        if (NotificationReceiver.processIntent(this, intent, false))
                            Log.i(TAG, "Intent was handled by NotificationReceiver.");
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "[processIntent] Failed to processIntent", e);
        }
        finally
        {
            GrymTrace.endSection();
        }
    }

    public void showDownloads()
    {
        showDownloads("");
    }

    /**
     * Queues the internal downloads command, clears push data, and notifies native code if its
     * pointer is set; otherwise the command waits for getOpenCommand.
     */
    public void showDownloads(String referrer)
    {
        try
        {
            Log.i(TAG, "showDownloads");
            command_string_ = "dgisinternal:/downloads";
            command_referrer_ = referrer;
            push_journal_data_ = null;
            Log.d(TAG, "showDownloads [processIntent][push] Notification tap - clearing data");

            if (!Jurisdiction.anonymize(this))
                FabricProvider.setString("DEEPLINK", command_string_);

            if (nativeActivityUtilPtr_ != 0)
            {
                Log.d(TAG, "showDownloads [processIntent] Notifying native code about the command...");
                try
                {
                    externalOpenCommandReceived(nativeActivityUtilPtr_);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "showDownloads [processIntent] Exception in externalOpenCommandReceived (1): ", e);
                }
            }
            else
            {
                Log.d(TAG, "showDownloads [processIntent] Native pointer is not set yet, let's hope the app will pick it up later.");
            }
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "showDownloads [processIntent] getBooleanExtra RuntimeException: " + e);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The keepalive service is stopped, both foreground and background, only when it is still
        // running, and the network receiver is unregistered before super.onDestroy.
        Log.i(TAG, "onDestroy");
        FabricProvider.activityInState(FabricProvider.ActivityState.onDestroy);

        if (DeviceState.isServiceRunning(getApplicationContext(), KeepaliveService.class))
        {
            Log.i(TAG, "onDestroy: keepalive service still active, stopping it...");
            stopForegroundService();
            stopKeepaliveService();
        }
        else
        {
            Log.i(TAG, "onDestroy: keepalive service is not active.");
        }
        if (mNetworkStateReceiver != null)
            unregisterReceiver(mNetworkStateReceiver);

        super.onDestroy();
        log_activity_time_.end();
        FabricProvider.activityInState(FabricProvider.ActivityState.onDestroyed);
    }

    private final Map<Integer,Set<String>> granted_permissions_ = new HashMap<>();

    @Override
    public void onRequestPermissionsResult(
        int request_code,
        java.lang.String[] permissions,
        int[] grant_results)
    {
        try
        {
            super.onRequestPermissionsResult(request_code, permissions, grant_results);
            Set<String> tmp_granted_permissions = new HashSet<>();
            // Walks only up to the shorter of the two arrays. Results for the same request code
            // replace the earlier set, so permissionWasGranted reflects the latest answer.
            for (int i = 0; i < permissions.length && i < grant_results.length; ++i)
            {
                Log.i(TAG, "onRequestPermissionsResult code=" + request_code + " [" + i +
                           "]: " + permissions[i] + ", granted: " +
                           (grant_results[i] == PackageManager.PERMISSION_GRANTED ? "yes" : "no"));
                if (grant_results[i] == PackageManager.PERMISSION_GRANTED)
                    tmp_granted_permissions.add(permissions[i]);
            }
            // The map is guarded because permissionRequestResponded and permissionWasGranted can
            // be called from other threads.
            synchronized (granted_permissions_) {
                granted_permissions_.put(request_code, tmp_granted_permissions);
            }
            if (nativeActivityUtilPtr_ != 0)
            {
                nativePermissionRequestCallback(nativeActivityUtilPtr_, request_code);
            }

            // Every recorded fragment gets every result, whatever request code it came with.
            for (Fragment activeFragment : mFragments_)
            {
                activeFragment.onRequestPermissionsResult(request_code, permissions, grant_results);
            }
        } catch (Throwable e)
        {
            Log.e(TAG, "Exception in onRequestPermissionsResult: ", e);
        }
    }

    /**
     * True once any answer for the code has arrived, even if every permission was denied.
     */
    boolean permissionRequestResponded(int request_code)
    {
        synchronized (granted_permissions_) {
            return granted_permissions_.containsKey(request_code);
        }
    }

    /**
     * False both for a denied permission and for a request code that has had no answer yet.
     */
    boolean permissionWasGranted(int request_code, String permission_name)
    {
        synchronized (granted_permissions_) {
            Set<String> permissions = granted_permissions_.get(request_code);
            return permissions != null && permissions.contains(permission_name);
        }
    }

    void logTimeSinceActivityStart(String message)
    {
        log_activity_time_.endPhase(message);
    }

    void logTimeSinceApplicationStart(String message)
    {
        GrymMobileApplication.log_application_time_.endPhase(message);
    }

    void startKeepaliveService()
    {
        KeepaliveService.startService(getApplicationContext());
    }

    void stopKeepaliveService()
    {
        KeepaliveService.stopService(getApplicationContext());
    }

    /**
     * Parameters go to KeepaliveService as given; stopApplication uses the keys IfNotForeground
     * and Title.
     */
    void startForegroundService(Map<String, String> params)
    {
        KeepaliveService.startForegroundService(getApplicationContext(), params);
    }

    void stopForegroundService()
    {
        KeepaliveService.stopForegroundService(getApplicationContext());
    }

    void onAppAboutToQuit()
    {
    }

    /**
     * Deletes files in dir whose names start with filenameStart and whose modification time is at
     * or before now minus ageMs. Example: with a 30-day age of 2,592,000,000 ms, a file modified
     * 31 days ago is removed and one modified 29 days ago stays. Errors are logged.
     */
    private void deleteOldFiles(File dir, String filenameStart, long ageMs)
    {
        try
        {
            Log.d(TAG, "deleteOldFiles: sweeping " + dir + " for " + filenameStart);
            long boundaryDate = (new Date()).getTime() - ageMs;
            File[] files = dir.listFiles();
            for (File file : files)
            {
                if (file.getName().startsWith(filenameStart) && file.lastModified() <= boundaryDate)
                {
                    Log.d(TAG, "deleteOldFiles: removing: " + file.getName());
                    file.delete();
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "deleteOldFiles: exception: ", e);
        }
    }

    /**
     * Runs the sweep on a new unmanaged thread, so the caller does not wait for file deletion.
     */
    private void deleteOldFilesInBackground(final File dir, String filenameStart, long ageMs)
    {
        try
        {
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    deleteOldFiles(dir, filenameStart, ageMs);
                }
            });
            thread.start();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "deleteOldFilesInBackground exception:", e);
        }
    }

    private File createTemporaryFileForImageRequest() throws IOException
    {
        File storageDir;
        // The internal cache directory is used unless the --insecure option is present, in which
        // case the external cache directory is used.
        if (!V4options.contains(getApplicationContext(), "--insecure"))
        {
            // use safer temporary storage
            storageDir = getApplicationContext().getCacheDir();
        }
        else
        {
            // external cache, with the --insecure option
            storageDir = getApplicationContext().getExternalCacheDir();
        }

        // The mkdir result is ignored, so an existing directory is reused. Each new file request
        // also starts a background sweep of img_ files older than 30 days in this directory.
        storageDir = new File(storageDir.getPath() + "/photo/");
        storageDir.mkdir();

        // Automatically delete files earlier than 30 days
        deleteOldFilesInBackground(storageDir, "img_", 30l*24*60*60*1000);

        // Names follow img_<yyyyMMdd_HHmmss>_; createTempFile adds unique characters before .jpg,
        // so two requests in the same second still get different files.
        String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Opens the gallery picker with multi-select controlled by multi; the choice comes back in
     * onActivityResult under the image-file code.
     */
    public void requestFileImages(String title, boolean multi)
    {
        try
        {
            Intent chooseFile = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
            startActivityForResult(chooseFile, c_image_file_activity_code_);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "requestFileImages exception: ", e);
        }
    }

    public void requestRecentFileImages()
    {
        runOnUiThread(() -> {
            try
            {
                String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED };
                List<String> result = new ArrayList<>();
                Cursor cursor;
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
                {
                    cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC LIMIT 200");
                }
                else
                {
                    Bundle queryArgs = new Bundle();
                    queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 200);
                    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { "date_modified" });
                    queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, queryArgs, null);
                }

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String link = cursor.getString(0);
                        if (link != null && !link.isEmpty())
                        {
                            result.add("file://" + link);
                        }
                    }
                    cursor.close();
                }
                nativeRecentImageFilesRecieved(nativeActivityUtilPtr_, TextUtils.join(";", result));
            }
            catch (Throwable e)
            {
                Log.e(TAG, "requestRecentFileImages exception: ", e);
            }
        });
    }

    public String requestCameraPhoto()
    {
        try
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                // Create the File where the photo should go
                File photoFile = createTemporaryFileForImageRequest();
                if (photoFile != null)
                {
                    // Continue only if the File was successfully created
                    Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".sharefileprovider", photoFile);
                    // Read and write grants let the camera app write through the content URI given
                    // by the share FileProvider.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent, c_image_capture_activity_code_);
                    mRequestedImage = "file://" + photoFile.getAbsolutePath();
                    return mRequestedImage;
                }
                else
                {
                    Log.e(TAG, "requestCameraPhoto: createTemporaryFileForImageRequest returned null.");
                }
            }
            else
            {
                Log.e(TAG, "requestCameraPhoto: there's no Activity to handle the intent!");
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "requestCameraPhoto exception: ", e);
        }
        return "";
    }

    /**
     * A new UriSmartOpener is made for each call, so it keeps no state between calls.
     */
    public boolean openUrlExternally(String url)
    {
        return (new UriSmartOpener(this)).openUrlExternally(url);
    }

    /**
     * Returns silently until the social network manager exists; the request itself runs on the UI
     * thread.
     */
    public void showAuthentication(int socialNetwork) {
        Log.v(TAG, "startAuthActivity(" + socialNetwork +  ")");
        if (mSocialNetworkManager == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSocialNetworkManager.askAuthorization(socialNetwork);
            }
        });
    }

    /**
     * Closing the web activity, whatever its result, reaches onActivityResult under the web code
     * and becomes nativeAndroidWebViewClosed.
     */
    public void openWebView(String url, String title, boolean isDarkMode)
    {
        try
        {
            Intent webViewIntent = new Intent(GrymMobileActivity.this, WebActivity.class);
            webViewIntent.putExtra("url", url);
            webViewIntent.putExtra("title", title);
            webViewIntent.putExtra("isDarkMode", isDarkMode);
            Log.v(TAG, "startWebViewActivity");
            startActivityForResult(webViewIntent, c_web_activity_code);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Open URL in Android WebView Activity exception: ", e);
        }
    }

    /**
     * Below API 30 the media store DATA column is tried first. Otherwise, or when it is null, the
     * image is decoded to a bitmap and re-encoded as JPEG at quality 100 into a new temporary
     * file, and EXIF data is copied when possible. When the query returns no cursor or anything
     * throws, uri.getPath() is the fallback; null is returned only for a null URI.
     */
    private String imageUriToLocalOrTemporaryFilePath(Uri uri)
    {
        if (uri == null)
        {
            Log.w(TAG, "imageUriToLocalOrTemporaryFilePath: null URI.");
            return null;
        }

        Cursor cursor = null;
        try
        {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null)
            {
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
                {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String imgPath  = cursor.getString(columnIndex);
                    if (imgPath != null)
                        return imgPath;
                }

                Log.d(TAG, "imageUriToLocalOrTemporaryFilePath: downloading remote file: " + uri);

                Bitmap bitmap = ImagesUtils.loadBitmapFromUri(GrymMobileActivity.this, uri);

                File outFile = createTemporaryFileForImageRequest();
                try (FileOutputStream out = new FileOutputStream(outFile))
                {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    Log.d(TAG, "imageUriToLocalOrTemporaryFilePath: file downloaded.");
                    try
                    {
                        ImagesUtils.setExifToFile(ImagesUtils.getImageExifData(GrymMobileActivity.this, uri), outFile);
                    }
                    catch (Throwable e)
                    {
                        Log.e(TAG, "Can't copy EXIF data to out file: " + e);
                    }
                    return outFile.getPath();
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "imageUriToLocalOrTemporaryFilePath exception: " + e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return uri.getPath();
    }

    private String getImagePath(Uri uri)
    {
        String fallbackResult = "";

        if (uri == null)
            return fallbackResult;

        String path = imageUriToLocalOrTemporaryFilePath(uri);
        return path != null ? ("file://" + path) : fallbackResult;
    }

    /**
     * Multiple picks arrive as ClipData, and at most the first 21 items are converted. Empty paths
     * are dropped before joining with ";". Example: 25 items give up to 21 paths; a single pick
     * without ClipData uses getData.
     */
    private String getImagePaths(Intent data)
    {
        if (data == null)
            return "";

        ClipData clip = data.getClipData();
        if (clip != null)
        {
            // At most 21 selected images are passed on.
            int itemCount = Math.min(clip.getItemCount(), 21);
            ArrayList<String> paths = new ArrayList<String>(itemCount);

            for (int i = 0; i < itemCount; ++i)
            {
                ClipData.Item current = clip.getItemAt(i);
                String path = getImagePath(current.getUri());
                if (!path.isEmpty())
                    paths.add(path);
            }

            return TextUtils.join(";", paths);
        }
        else
        {
            return getImagePath(data.getData());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
        try
        {
            GrymTrace.beginSection("GrymActivity.onActivityResult");
            if (requestCode == c_gl_activity_code_)
            {
                Log.d(TAG, "onActivityResult: got response from GL activity.");
            }
            else if (requestCode == c_image_capture_activity_code_)
            {
                // A cancelled capture is reported as an empty string, and any other result code as
                // the path stored by requestCameraPhoto.
                String file = resultCode != RESULT_CANCELED ? mRequestedImage : "";
                nativeImageCaptureRecieved(nativeActivityUtilPtr_, file);
            }
            else if (requestCode == c_image_file_activity_code_)
            {
                // Picked images are converted on a separate thread because it may decode and write
                // files; a cancelled pick sends an empty string.
                new Thread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                            try
                            {
                                String uris = resultCode != RESULT_CANCELED ? getImagePaths(data) : "";

                                nativeImageFilesRecieved(nativeActivityUtilPtr_, uris);
                            }
                            catch (Throwable e)
                            {
                                Log.e(TAG, "Failed to pass requested image file to native app: ", e);
                            }
                        }
                }).start();
            }
            else if (requestCode == c_voice_input_activity_code_)
            {
                if (resultCode == RESULT_OK)
                {
                    // Only an OK result with non-empty text reaches native code; the recognized
                    // text is logged only in developer mode.
                    String text = VoiceRecognitionListener.getVoiceRecognitionActivityResult(data);
                    if (text != null && !text.isEmpty())
                    {
                        if (nativeActivityUtilPtr_ != 0)
                        {
                            Log.d(TAG, "onActivityResult: got speech recognition text...");
                            if (V4options.devMode(getApplicationContext()))
                            {
                                Log.d(TAG, "onActivityResult: recognized text: " + text);
                            }
                            try
                            {
                                nativeVoiceRecognitionResult(nativeActivityUtilPtr_, requestCode, text);
                            }
                            catch (Throwable e)
                            {
                                Log.e(TAG, "onActivityResult: exception in voiceRecognitionResult(): ", e);
                            }
                        }
                        else
                        {
                            Log.d(TAG, "onActivityResult: native pointer is not set!");
                        }
                    }
                }
            }
            else if(requestCode == c_credential_picker_request) {
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        // The picked hint's id is sent as the phone number; any non-OK result
                        // sends an empty string.
                        Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                        nativePhoneRequestResult(nativeActivityUtilPtr_, credential.getId());
                    }
                    catch (Throwable e)
                    {
                        Log.e(TAG, "onActivityResult: exception in requestPhoneNumber: ", e);
                    }
                }
                else
                {
                    nativePhoneRequestResult(nativeActivityUtilPtr_, "");
                }
            }
            else if(requestCode == c_web_activity_code)
            {
                try
                {
                    nativeAndroidWebViewClosed(nativeActivityUtilPtr_);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "onActivityResult: exception in openWebView: ", e);
                }
            }
            else if (mSocialNetworkManager != null)
            {
                // Codes not matched above, including the auth code, go to the social network
                // manager when it exists.
                mSocialNetworkManager.handleActivityResult(requestCode, resultCode, data);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            // Native calls here raise UnsatisfiedLinkError while the library is not loaded; it is
            // logged apart from other failures.
            Log.e(TAG, "Failed to call native method in onActivityResult becasue the app is not fully linked yet: " + e);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Failed to call native method in onActivityResult: ", e);
        }
        finally
        {
            GrymTrace.endSection();
        }
    }

    /**
     * Pointer to the native helper, zero until setActivityUtilPtr. Static and volatile because
     * static senders and background threads read it; most callers skip native calls while it is
     * zero.
     */
    private static volatile long nativeActivityUtilPtr_ = 0;

    /**
     * After storing the pointer, credentials kept from logins that arrived before linking are
     * restored. 15 s later on the main thread, the push token is refreshed when the stored version
     * is older than the threshold; otherwise it is updated for all senders.
     */
    public void setActivityUtilPtr(long ptr)
    {
        nativeActivityUtilPtr_ = ptr;
        if (mSocialNetworkManager != null)
        {
            mSocialNetworkManager.restoreCredentials(new SocialNetworkManagerListener() {
                @Override
                public void login(SocialNetworkManager.NetworkType type, String id, String name, String email, String token, String tokenType) {
                    try
                    {
                        nativeAuthenticationRestore(type.ordinal(), id, name, email, token, tokenType);
                    } catch (Throwable e)
                    {
                         Log.e(TAG, "restoreCredentials throwable: ", e);
                    }
                }
            });
        }
        new Handler(getMainLooper()).postDelayed(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (!GrymFirebaseMessagingService.refreshTokenIfVersionOlderThan(
                                GrymMobileActivity.this, DELETE_PUSH_TOKENS_OLDER_THAN_VERSION_CODE))
                {
                    GrymFirebaseMessagingService.updateTokenForSenders(GrymMobileActivity.this);
                }

            }
        }, 15000);
    }

    public void resetPushToken()
    {
        GrymFirebaseMessagingService.deleteInstanceIdStaticAsync();
    }

    /**
     * Read-and-clear: a second call returns null until processIntent or showDownloads stores a new
     * command.
     */
    public String getOpenCommand()
    {
        String result = command_string_;
        command_string_ = null;
        return result;
    }

    /**
     * Read-and-clear like getOpenCommand; the push data is handed over at most once.
     */
    public String getPushJournalData()
    {
        String result = push_journal_data_;
        Log.d(TAG, "[processIntent][push] Reading data: " + (push_journal_data_ == null ? "null" : push_journal_data_.length()));
        push_journal_data_ = null;
        return result;
    }

    /**
     * Read-and-clear, with null returned as an empty string.
     */
    public String getOpenCommandReferrer()
    {
        String result = command_referrer_;
        command_referrer_ = null;
        return result == null ? "" : result;
    }

    public String getOriginalDeeplink()
    {
        return deeplink_string_;
    }

    /**
     * The flag is computed on the calling thread, and the decor view is changed on the UI thread,
     * where window changes belong.
     */
    public void setFullscreenNative(boolean fullscreen)
    {
        int flags = fullscreen ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0;
        runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        setSystemUiVisibility(flags);
                    }
                });
    }

    private void setSystemUiVisibility(final int flags)
    {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(flags);
    }

    public void setStatusBarColorNative(final int rgbRedGreenBlue)
    {
        runOnUiThread(new Runnable()
                      {
                          @Override
                          public void run() {
                              setStatusBarColor(rgbRedGreenBlue);
                          }
                      }
        );
    }

    /**
     * Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the
     * window to draw the given color. Returns true when the color was applied; false when there is
     * no window or a call threw.
     */
    private boolean setStatusBarColor(int rgbRedGreenBlue)
    {
        boolean result = false;
        try {
            Window window = getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(rgbRedGreenBlue);
                result = true;
            }
        } catch (Throwable e){
            Log.e(TAG, "Exception in onAttachedToWindow while setting system bars colors: ", e);
        }
        return result;
    }

    public void setNavigationBarColorNative(final int rgbRedGreenBlue)
    {
        runOnUiThread(new Runnable()
                      {
                          @Override
                          public void run() {
                              setNavigationBarColor(rgbRedGreenBlue);
                          }
                      }
        );
    }

    /**
     * Same window preparation as setStatusBarColor, then the navigation bar color is set.
     */
    private boolean setNavigationBarColor(int rgbRedGreenBlue)
    {
        boolean result = false;
        try {
            Window window = getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(rgbRedGreenBlue);
                result = true;
            }
        } catch (Throwable e){
            Log.e(TAG, "Exception in onAttachedToWindow while setting system bars colors: ", e);
        }
        return result;
    }

    /**
     * Each attach to the window resets the bar colors to the defaults and lays content out behind
     * the status bar.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        setStatusBarColor(c_default_status_bar_color);
        setNavigationBarColor(c_default_navigation_bar_color);
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Does nothing when the requested orientation is NOSENSOR. Otherwise the current orientation
     * is locked as sensor landscape or sensor portrait, which still allows the 180° flip.
     */
    private void lockCurrentOrientation()
    {
        if (AndroidScreenOrientationHelper.getRequestedOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR)
            return;
        int screenRotation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        mOrientationLockerInfo = AndroidScreenOrientationHelper.lockOrientation(screenRotation, this);
    }

    /**
     * Scales by horizontal physical density over 160 dpi (DENSITY_DEFAULT). Example: 48 dp at 480
     * xdpi gives round(48 × 3) = 144 px.
     */
    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Locks orientation, then inflates the dark or light splash based on the last theme, with the
     * alternative signature when the theme manager enables it. Everything is caught, so a failed
     * splash never stops onCreate.
     */
    private void setJavaSplash()
    {
        try
        {
            GrymTrace.beginSection("GrymActivity.setJavaSplash");
            lockCurrentOrientation();
            mRootView = (ViewGroup) getWindow().getDecorView().getRootView();
            LayoutInflater inflater = getLayoutInflater();
            final Configuration config = getResources().getConfiguration();
            mSplash = inflater.inflate(mThemeManager.isLastThemeNight() ? R.layout.dark_splash_logo : R.layout.splash_logo,
                                       mRootView, false);
            if (mThemeManager.isSberLogoEnabled())
            {
                try
                {
                    ImageView signView = mSplash.findViewById(R.id.signature_view);
                    Drawable drawable = getDrawable(R.drawable.signature_sber);
                    signView.setImageDrawable(drawable);
                }
                catch (Throwable e)
                {
                    Log.w(TAG, "Can't show sber signature in splash: ", e);
                }
            }
            mRootView.addView(mSplash);
            // With hardware keys, 48 dp is taken off the signature layout height, and in landscape
            // also off the wrapper width. Example: at 480 xdpi both shrink by 144 px.
            if (mHasHardwareKeys)
            {
                int signatureHeight = dpToPx(48);
                try
                {
                    LinearLayout signatureLayout = mSplash.findViewById(R.id.signature_bottom_layout);
                    if (signatureLayout != null)
                    {
                        ViewGroup.LayoutParams layoutParams = signatureLayout.getLayoutParams();
                        layoutParams.height -= signatureHeight;
                        signatureLayout.setLayoutParams(layoutParams);
                    }

                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        RelativeLayout splashLayout = mSplash.findViewById(R.id.splash_wrapper_layout);
                        if (splashLayout != null)
                        {
                            ViewGroup.LayoutParams layoutParams = splashLayout.getLayoutParams();
                            layoutParams.width -= signatureHeight;
                            splashLayout.setLayoutParams(layoutParams);
                        }
                    }
                }
                catch (Throwable e)
                {
                    Log.w(TAG, "calculating signature height exception: ", e);
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "can not set Java splash: ", e);
        }
        GrymTrace.endSection();
    }

    /**
     * Runs on the UI thread: fades out the splash, then checks system settings and connects to
     * both watch families once start-up is visible.
     */
    public void removeJavaSplash()
    {
        runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeJavaSplashAnimated();
                        checkForWeirdSystemSettings();
                        HarmonyWatchHelper.connectToClient(getApplicationContext());
                        WearConnection.instance(getApplicationContext()).findNodes();
                    }
                });
    }

    /**
     * The second watch family buzzes on the UI thread, while the Wear connection buzzes directly
     * on the calling thread.
     */
    public void wearableBuzz()
    {
        runOnUiThread(() -> HarmonyWatchHelper.buzz(getApplicationContext()));
        WearConnection.instance(getApplicationContext()).buzz();
    }

    /**
     * Example: one pause tolerated after the GL detector and one pause counted gives 1 ≤ 1, so
     * true; a second pause makes it false.
     */
    public boolean shouldRecordStartTimeToStatistics()
    {
        return mActivityPauseCount <= mActivityPausesAllowedToRecordStartTime;
    }

    /**
     * Without a splash only the orientation lock is released. Otherwise the launch phases are
     * logged, mLaunchTime is stored when allowed, and a 300 ms fade to transparent starts; the
     * view is removed and the orientation released when the fade ends.
     */
    private void removeJavaSplashAnimated()
    {
        if (mSplash == null)
        {
            releaseOrientation();
            return;
        }

        GrymTrace.beginSection("GrymActivity.removeJavaSplash");
        log_activity_time_.endPhase("nativeSplashLifetime");
        GrymMobileApplication.log_application_time_.endPhase("launchTime");

        if (shouldRecordStartTimeToStatistics())
        {
            mLaunchTime = log_activity_time_.msPassed();
        }
        else
        {
            Log.d(TAG, "Activity was paused during start, not measuring start time.");
        }

        // A hardware layer lets the alpha animation run without redrawing the splash's children on
        // every frame.
        mSplash.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mSplash.animate().setInterpolator(new LinearOutSlowInInterpolator())
                         .setDuration(300)
                         .alpha(0)
                         .setListener(new Animator.AnimatorListener()
                         {
                             // The listener captures the splash itself, because mSplash is set to
                             // null right after the animation starts.
                             final View splash = mSplash;

                             @Override
                             public void onAnimationStart(Animator animation)
                             {
                             }

                             @Override
                             public void onAnimationEnd(Animator animation)
                             {
                                 if (splash != null && mRootView != null)
                                 {
                                     mRootView.removeView(splash);
                                     releaseOrientation();
                                 }
                             }

                             @Override
                             public void onAnimationCancel(Animator animation)
                             {
                             }

                             @Override
                             public void onAnimationRepeat(Animator animation)
                             {
                             }
                         }).start();
        mSplash = null;

        GrymTrace.endSection();
    }

    private void releaseOrientation()
    {
        if (mOrientationLockerInfo != null)
            AndroidScreenOrientationHelper.releaseLocker(mOrientationLockerInfo, this);
    }

    /**
     * Delegates to DeviceState with the application context, so the result does not depend on this
     * activity instance.
     */
    public String getDeviceLoadInformation()
    {
        return DeviceState.getDeviceLoadInformation(getApplicationContext());
    }


    /**
     * True only when the separate map view is used and the API level is 26 to 30. API 30 builds
     * whose release or codename is "S" are excluded. Example: API 29 gives true, API 31 gives
     * false.
     */
    private boolean useSurfaceHidingWorkaround()
    {
        if (!useMapInSeparateView())
            return false;

        boolean api_26_to_30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                               Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
        if (api_26_to_30) {
            try
            {
                // Android S preview builds report API 30 and are excluded.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && Build.VERSION.RELEASE_OR_CODENAME.equals("S"))
                    return false;
            }
            catch (Throwable e)
            {
                Log.e(TAG, "useSurfaceHidingWorkaround exception: ", e);
            }
        }
        return api_26_to_30;
    }

    /**
     * Synchronized because it is static and both reads and writes the cached mode. Every branch
     * stores true, so the result is always the separate map view.
     */
    private synchronized static boolean useMapInSeparateView()
    {
        if (mMapSurfaceModeInitialized)
            return mMapSurfaceSeparateView;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            String modeDescription = "API < 26 - using separate map view";
            Log.i(TAG, "[qmlsdk.map.surface] " + modeDescription);
            mMapSurfaceSeparateView = true;
            mMapSurfaceModeInitialized = true;
            return mMapSurfaceSeparateView;
        }

        // The separate map view is used on newer API levels too.
        mMapSurfaceSeparateView = true;
        mMapSurfaceModeInitialized = true;
        Log.i(TAG, "[qmlsdk.map.surface] " + (mMapSurfaceSeparateView ? "Separate map view" : "Map embedded into UI view"));
        return mMapSurfaceSeparateView;
    }

    /**
     * Creates the map view with a callback that passes window inset changes to
     * nativeWindowInsetsChanged, and inserts it at index 0 of the Qt delegate, below its other
     * views. A null delegate leaves the view unattached.
     */
    private void createMapSurfaceView()
    {
        try
        {
            mMapSurfaceView = new MapSurfaceView(this, (width, height) -> nativeWindowInsetsChanged(width, height), useMapInSeparateView());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT);
            GrymActivityDelegate delegate = (GrymActivityDelegate) QtNative.activityDelegate();
            if (delegate != null)
                delegate.addView(mMapSurfaceView, 0, layoutParams);
            else
                Log.e(TAG, "activityDelegate is null");
        }
        catch (Throwable e)
        {
            Log.e(TAG, "createMapSurfaceView exception: ", e);
        }
    }

    /**
     * Returns -1 before onCreate has created the timer, otherwise the milliseconds since onCreate.
     */
    public long timeSinceOnCreate()
    {
        if (log_activity_time_ == null)
            return -1;
        return log_activity_time_.msPassed();
    }

    public int getPushAvailability()
    {
        return NotificationReceiver.getPushAvailability(getApplicationContext());
    }

    /**
     * The first call starts the foreground service with the stop notification title, saves native
     * state with isTerminating set, and asks native code to stop. Later calls only log. If any
     * step throws, the process exits right away.
     */
    public void stopApplication()
    {
        Log.i(TAG, "stopApplication");
        try
        {
            if (!mStopApplicationCalled)
            {
                Map<String, String> startParams = new HashMap<String, String>();
                startParams.put("IfNotForeground", "1");
                startParams.put("Title", getResources().getString(R.string.notification_stop_application));
                startForegroundService(startParams);

                // A throwaway Bundle is passed because only the NativeStateSaver handling of the
                // terminating save matters here.
                onSaveInstanceStateImpl(new Bundle(), true);

                mStopApplicationCalled = true;
                nativeStopApplication();
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "nativeStopApplication exception: " + e);
            stopVM();
        }
    }

    /**
     * Adds the fragment to the content container once per tag and records it for touch and
     * permission routing. commitAllowingStateLoss lets this run even after the state has been
     * saved.
     */
    public void registerSberFragment(Fragment fragment, String tag)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(tag) != null)
            return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, fragment, tag);
        fragmentTransaction.commitAllowingStateLoss();
        mFragments_.add(fragment);
    }

    /**
     * Запуск встроенного в приложение In-App Review.
     */
    private void requestReviewFlow()
    {
        // The flow has two steps: a ReviewInfo is requested, then launched with it. The second
        // listener logs on completion without checking the task result.
        Log.i(TAG, "In-App Review start");
        ReviewManager manager = ReviewManagerFactory.create(GrymMobileActivity.this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful()) {
                ReviewInfo reviewInfo = requestTask.getResult();
                manager.launchReviewFlow(GrymMobileActivity.this, reviewInfo).addOnCompleteListener(launchTask -> {
                    Log.i(TAG, "In-App Review is success");
                });
            } else {
                Log.e(TAG, "In-App Review not available", requestTask.getException());
            }
        });
    }

    /**
     * Ends the whole process with status 0, skipping the remaining lifecycle callbacks.
     */
    private void stopVM()
    {
        Log.i(TAG, "stopVM");
        System.exit(0);
    }

    private void requestSmsCodeRetrieve()
    {
        if(mSmsCodeRetriever == null){
            // The retriever matches exactly four digits and is created once per process; the
            // result comes back through smsRetrieveResult.
            mSmsCodeRetriever = new SmsCodeRetriever(mWeakInstance, "\\d{4}"); /** FIXME hardcoding parameters **/
        }
        mSmsCodeRetriever.start();
    }

    /**
     * Passes the retrieved code to native code; exceptions are logged, but errors such as
     * UnsatisfiedLinkError are not caught here.
     */
    public void smsRetrieveResult(String result)
    {
        try{
            nativeSmsCodeRetrieveResult(nativeActivityUtilPtr_, result);
        }catch(Exception e){
            Log.e(TAG, "nativeSmsCodeRetrieveResult error:", e);
        }
    }

    /**
     * Skips silently when Google Play services is missing or reports a version code of 0 or less.
     * Otherwise the phone-number hint picker opens, and its answer comes back under the credential
     * picker code.
     */
    void requestPhoneNumber()
    {
        if (!SystemInformationCollector.isGooglePlayInstalled(this) ||
                SystemInformationCollector.gmsPackageVersionCode(this, true) <= 0) {
            return;
        }
        try {
            HintRequest request = new HintRequest.Builder()
                    .setPhoneNumberIdentifierSupported(true)
                    .build();
            startIntentSenderForResult(
                    Credentials.getClient(GrymMobileActivity.this).getHintPickerIntent(request).getIntentSender(),
                    c_credential_picker_request, null, 0, 0, 0, new Bundle());

        } catch (Throwable e) {
            Log.e(TAG, "requestPhoneNumber not available", e);
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one, and
     * NEW_TASK allows the start from a context that is not an activity.
     */
    public static Intent startAppIntent(Context context) {
        Intent appIntent = new Intent(context, GrymMobileActivity.class);
        appIntent.setPackage(context.getPackageName());
        appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        return appIntent;
    }

    /**
     * Builds the battery helper on the application context and asks it to request an exemption
     * from battery optimization.
     */
    private void requestDisableBatteryOptimization() {
        final BatteryPermissions batteryPermissions = new BatteryPermissions(this.getApplicationContext());
        batteryPermissions.requestDisableOptimization();
    }

    /**
     * Implemented in the native library. Methods taking a long expect nativeActivityUtilPtr_, and
     * any call before the library loads raises UnsatisfiedLinkError, which several callers above
     * catch separately.
     */
    public static native void externalOpenCommandReceived(long nativeActivityUtilPtr_);
    public static native void nativeAndroidWebViewClosed(long nativeActivityUtilPtr_);
    public static native void nativeAuthenticationCancel(int networkType);
    public static native void nativeAuthenticationError(int networkType, String error);
    public static native void nativeAuthenticationRestore(int networkType, String id, String name, String email, String accessToken, String secretToken);
    public static native void nativeAuthenticationSuccess(int networkType, String id, String name, String email, String accessToken, String secretToken);
    public static native void nativeCheckNetworkState();
    public static native void nativeImageCaptureRecieved(long callback_ptr, String file_name);
    public static native void nativeImageFilesRecieved(long callback_ptr, String file_name);
    public static native void nativeNotificationButtonCallback(String lastCommand);
    public static native String nativeOnSaveInstanceState(long callback_ptr);
    public static native void nativePermissionRequestCallback(long callback_ptr, int requestCode);
    public static native void nativePhoneRequestResult(long callback_ptr, String phone);
    public static native void nativePushTokenUpdated(long callback_ptr);
    public static native void nativeReferralChanged(long callback_ptr);
    public static native void nativeRecentImageFilesRecieved(long callback_ptr, String file_name);
    public static native void nativeStartAutoUpdate(long callback_ptr);
    public static native void nativeTrimMemory(long callback_ptr, int level);
    public static native void nativeVoiceRecognitionResult(long callback_ptr, int requestCode, String voiceSearchResult);
    public static native void nativeWatchConnectionUpdate(
        long callback_ptr, String family, boolean canSendRemoteMessage, boolean canSendCompanionMessage);
    public static native void nativeSmsCodeRetrieveResult(long callback_ptr, String code);
    public static native void nativeWindowInsetsChanged(int top, int bottom);
    public static native void nativeStopApplication();
}
