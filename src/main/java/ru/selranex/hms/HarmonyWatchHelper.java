/*
 * Connects the app to a paired watch through the Wear Engine library and delivers the app's
 * notifications to it. connectToClient binds the service and fetches the client and service API
 * levels, then scans. scanForWearables checks permissions, and may request them, before listing
 * bonded devices; setupDeviceMonitoring keeps per-device state, registers connection and wear
 * listeners, probes for the companion app and lets selectDefaultDevice pick the target watch.
 * smartNotification sends the notification either as JSON over P2P to the companion or as a
 * templated watch notification, and onReceive maps the companion's commands back to stored tap and
 * button intents. Shared state lives in static fields written from asynchronous callbacks, and
 * most calls do nothing until isApiAvailableAndApiLevelOk holds.
 */
package ru.selranex.hms;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.auth.AuthCallback;
import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.client.ServiceConnectionListener;
import com.huawei.wearengine.client.WearEngineClient;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.monitor.MonitorClient;
import com.huawei.wearengine.monitor.MonitorData;
import com.huawei.wearengine.monitor.MonitorItem;
import com.huawei.wearengine.monitor.MonitorListener;
import com.huawei.wearengine.notify.Action;
import com.huawei.wearengine.notify.Notification;
import com.huawei.wearengine.notify.NotificationTemplate;
import com.huawei.wearengine.notify.NotifyClient;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.PingCallback;
import com.huawei.wearengine.p2p.Receiver;
import com.huawei.wearengine.p2p.SendCallback;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.NotificationCreator;
import ru.selranex.qsdk.V4options;
import ru.selranex.urbi.R;

public class HarmonyWatchHelper {
    private static final String  TAG = "Grym/HarmonyWH";
    /**
     * Set from the dev-mode option on the first isApiAvailable call; gates the detailed logging
     * throughout the class.
     */
    private static       boolean mVerbose = false;
    /**
     * Consulted only together with mVerbose, to log each serialized key and value in
     * notificationToString.
     */
    private static       boolean mSuperVerbose = false;

    /**
     * Reported to the companion as "API_VERSION=1" when it sends the API_VERSION command.
     */
    private static final String MY_API_VERSION = "1";

    /**
     * Both levels must reach these minimums, as stored by getApiLevels, before
     * isApiAvailableAndApiLevelOk lets scanning, permission and notification calls proceed.
     */
    public  static final int MIN_SUPPORTED_CLIENT_API_LEVEL = 2;
    public  static final int MIN_SUPPORTED_SERVICE_API_LEVEL = 2;
    /**
     * Limits passed to abbreviateString, counted in UTF-8 bytes rather than characters, for the
     * template notification's text, title and button labels.
     */
    public  static final int NOTIFICATION_TEXT_LIMIT = 400;
    public  static final int NOTIFICATION_TITLE_LIMIT = 28;
    public  static final int NOTIFICATION_BUTTON_LIMIT = 12;
    /**
     * Advice codes for templateNotification: the install and run codes append a localized hint to
     * the text, and the no-advice code appends nothing.
     */
    private static final int COMPANION_NO_ADVICE = 0;
    private static final int COMPANION_INSTALL_ADVICE = 1;
    private static final int COMPANION_RUN_ADVICE = 2;
    /**
     * Upper bound of buttons per notification; it sizes mButtonIntents, bounds both button loops
     * and matches the three-button template.
     */
    private static final int MAX_BUTTONS = 3;

    /**
     * Set by the first simpleUserInit call, whatever that call then does, so later calls only run
     * their callback.
     */
    private static volatile boolean mSimpleInitCalled = false;

    /**
     * Cache for isApiAvailable: the package lookup runs once, and its result, false after any
     * exception, is reused afterwards.
     */
    private static boolean     mApiAvailableChecked = false;
    private static boolean     mApiAvailable = false;

    /**
     * Written from the success listeners in getApiLevels. A value of 0 means not yet known, which
     * makes isApiAvailableAndApiLevelOk return false.
     */
    private static volatile int  mClientApiLevel = 0;
    private static volatile int  mServiceApiLevel = 0;

    /**
     * Last JSON sent to the companion, resent when it asks with REPEAT. A value equal to
     * EMPTY_COMPANION_DATA means nothing is stored, which smartNotificationRemove checks before
     * clearing.
     */
    private static String      mLastCompanionData = "{}";
    /**
     * Title and text of the last template notification; templateNotification compares against them
     * to skip resending identical content.
     */
    private static String      mLastNotifyText = "";
    private static String      mLastNotifyTitle = "";

    private static String      EMPTY_COMPANION_DATA = "{}";

    private static Intent[]    mButtonIntents = new Intent[MAX_BUTTONS]; // The intents will be sent with NotificationCreator.sendButtonIntent when a button is tapped on the watch.
    private static Intent      mTapIntent;     // This activity intent will be started when a (non-button) part of the notification is tapped on the watch.

    /**
     * Callbacks for the asynchronous steps below; failures and refusals are reported as a null
     * device list or as false.
     */
    public interface DevicesCallback { void onAvailableDevices(List<Device> deviceList); }
    public interface CheckPermissionsCallback { void onResult(boolean hasDeviceManager, boolean hasNotify); }
    public interface RequestPermissionsCallback { void onResult(boolean success); }
    public interface PingResultCallback { void onResult(boolean isCompanionRunning); }
    public interface SendResultCallback { void onSendResult(int resultCode); }
    public interface ApiLevelsObtainedCallback { void onResult(int clientApiLevel, int serviceApiLevel); }
    /**
     * Runnables registered by addUpdateSignals and run by runUpdateSignals. Access is guarded by
     * synchronizing on the list itself.
     */
    static List<Runnable> mUpdateSignals = new ArrayList<>();

    /**
     * Clients set up when the Wear Engine service connects in connectToClient; the device, P2P,
     * auth and monitor clients stay null until onServiceConnect runs.
     */
    private static WearEngineClient mWearEngineClient;
    private static DeviceClient     mDeviceClient;
    private static P2pClient        mP2PClient;
    private static AuthClient       mAuthClient;
    private static MonitorClient    mMonitorClient;
    /**
     * The watch that notifications, messages and pings target. selectDefaultDevice chooses it, and
     * it is cleared on service disconnect or when no connected device remains.
     */
    private static volatile DeviceInfo mDefaultDevice;
    /**
     * Connected devices from the latest scan, with their per-device state; null before the first
     * scan and after a service disconnect.
     */
    private static List<DeviceInfo> mDevices=null;
    private static volatile boolean mSeenCompanionInstalled = false; // this is set to false on every application restart, and set to true if we detect an installed companion

    /**
     * Per-device state kept across scans. setupDeviceMonitoring reuses an entry for a device with
     * the same UUID, so the wear flag, listeners and companion status survive a rescan.
     */
    private static class DeviceInfo {
        Device                    mDevice = null;
        boolean                   mIsWorn = false;
        /**
         * Listeners are held weakly; when a reference has been cleared, setupDeviceMonitoring or
         * detectCompanionApp registers a fresh one.
         */
        WeakReference<MonitorListener> mMonitorListener = null;
        WeakReference<Receiver> mReceiver = null;
        /**
         * Three states: null until isAppInstalled answers or after it fails, then true or false
         * from the answer.
         */
        Boolean                   mIsCompanionInstalled = null;
        /**
         * Set to true by smartNotification after it sends through the companion path for this
         * device.
         */
        boolean                   mIsCompanionUsed = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Companion App Support
    ///////////////////////////////////////////////////////////////////////////

    public static String companionPackageName(Context context) {
        // Maps the host app's package to its watch companion package. Any other host package gets
        // null, which makes isCompanionApiSupported return false.
        String myPackageName = context.getPackageName();
        if (myPackageName != null) {
            if (myPackageName.equals("ru.selranex.dgismobile")) {
                return "ru.selranex.harmonycompanion";
            }
        }
        return null;
    }

    public static String companionFingerprint(Context context) {
        // The fingerprint is fixed per companion package. It is passed to the P2P client together
        // with the package name when the service connects.
        String fingerprint = null;
        String packageName = companionPackageName(context);
        if (packageName != null) {
            if (packageName.equals("ru.selranex.harmonycompanion")) {
                fingerprint = "ru.selranex.harmonycompanion_BLvg7XL+0hL0qD0sHajIq3GJMAo0u0yRruXQ46/qrBA44YJ5yGGGgkHlWboR2xYeKUdL0XkKfuLfTQc1SnxBwS4=";
            }
            if (fingerprint == null) {
                Log.e(TAG, "Failed to find fingerprint for companion package: " + packageName);
            }
        }
        return fingerprint;
    }

    public static boolean isCompanionApiSupported(Context context) {
        String packageName = companionPackageName(context);
        // Supported only when a companion package is mapped for this host app; an empty name also
        // counts as unsupported.
        if (packageName == null) return false;
        if (packageName.isEmpty()) return false;
        return true;
    }

    public static boolean seenCompanionInstalled() {
        return mSeenCompanionInstalled;
    }

    ///////////////////////////////////////////////////////////////////////////

    public static synchronized boolean isApiAvailable(Context context) {
        try {
            // The method is synchronized, so concurrent first calls run the lookup only once;
            // every later call returns the cached result.
            if (mApiAvailableChecked) return mApiAvailable;
            // Verbose logging follows dev mode, and the option is read only during this first
            // check.
            mVerbose = V4options.devMode(context);
            mApiAvailableChecked = true;
            // The Wear Engine host is the Huawei Health app. Without it getApplicationInfo throws,
            // and the catch keeps the API unavailable, checked once as in qsdk/ApiAvailability.
            mApiAvailable = context.getPackageManager().getApplicationInfo("com.huawei.health", 0).enabled;
            Log.i(TAG, "isApiAvailable: " + mApiAvailable);
            return mApiAvailable;
        } catch (Throwable e) {
            Log.i(TAG, "Exception in API availability check: ", e);
            mApiAvailable = false;
            return false;
        }
    }

    public static boolean isApiAvailableAndApiLevelOk(Context context) {
        // Both levels stay 0 until getApiLevels has stored its answers, so this is false right
        // after connectToClient even when the host app is present.
        if (!isApiAvailable(context)) return false;
        if (mClientApiLevel < MIN_SUPPORTED_CLIENT_API_LEVEL) return false;
        if (mServiceApiLevel < MIN_SUPPORTED_SERVICE_API_LEVEL) return false;
        return true;
    }

    public static boolean isDefaultDeviceAvailable() {
        try {
            // isConnected is queried live on the Device, so a default that has lost its connection
            // reports false here before selectDefaultDevice replaces it.
            return (mDefaultDevice != null) && mDefaultDevice.mDevice.isConnected();
        } catch (Throwable e) {
            Log.e(TAG, "isDefaultDeviceAvailable exception: ", e);
        }
        return false;
    }

    /**
     * Triggers one initial scan that may prompt for permissions. Later calls, and the early-exit
     * cases, run the callback straight away; the scanning case runs it from the scan result.
     */
    public static synchronized void simpleUserInit(Context context, Runnable callback) {
        try {
            if (callback == null) {
                Log.e(TAG, "simpleUserInit with null callback!");
                return;
            }
            if (mSimpleInitCalled) {
                callback.run();
                return;
            }
            // Set before the checks below, so a first call that finds the API unavailable still
            // keeps any later call from scanning through this method.
            mSimpleInitCalled = true;
            if (!isApiAvailableAndApiLevelOk(context)) {
                Log.i(TAG, "Simple init: API not available or too old.");
                callback.run();
                return;
            }
            // Devices from an earlier scan make the permission prompt unnecessary.
            if ((mDefaultDevice != null) || (mDevices != null)) {
                Log.i(TAG, "Simple init: devices are already available.");
                callback.run();
                return;
            }
            Log.i(TAG, "Simple init: start scanning with allowed permission request.");
            scanForWearables(context, true,
                    new DevicesCallback() {
                        @Override
                        public void onAvailableDevices(List<Device> devices) {
                            // Update signals run before the caller's callback, so both see the
                            // refreshed device state.
                            runUpdateSignals();
                            try {
                                callback.run();
                            } catch (Throwable e) {
                                Log.e(TAG, "simpleUserInit callback exception: ", e);
                            }
                        }
                    }
            );
        } catch (Throwable e) {
            Log.e(TAG, "simpleUserInit exception: ", e);
        }
    }

    public static boolean isSimpleInitCalled() {
        return mSimpleInitCalled;
    }

    /**
     * Binds to the Wear Engine service once; later calls return while a client exists. Two paths
     * then lead to a device scan without a permission prompt: onServiceConnect after creating the
     * per-feature clients, and the API-level callback once both levels are known. A scan started
     * before the levels are stored returns early with a null list, and the other path covers it.
     */
    public static void connectToClient(Context context) {
        try {
            if (!isApiAvailable(context)) return;
            if (mWearEngineClient != null) {
                Log.e(TAG, "connectToClient: already connected!");
                return;
            }
            // The application context is captured for the listeners, which can outlive the
            // caller's context.
            final Context appContext = context.getApplicationContext();
            mWearEngineClient = HiWear.getWearEngineClient(context,
                    new ServiceConnectionListener() {

                        @Override
                        public void onServiceConnect() {
                            Log.i(TAG, "onServiceConnect");
                            mDeviceClient = HiWear.getDeviceClient(appContext);
                            // The P2P client is bound to the companion package and fingerprint, so
                            // its messages, pings and isAppInstalled queries concern only that
                            // app.
                            mP2PClient = HiWear.getP2pClient(appContext)
                                    .setPeerPkgName(companionPackageName(appContext))
                                    .setPeerFingerPrint(companionFingerprint(appContext));
                            mAuthClient = HiWear.getAuthClient(appContext);
                            mMonitorClient = HiWear.getMonitorClient(appContext);
                            scanForWearables(appContext, false);
                        }

                        @Override
                        public void onServiceDisconnect() {
                            Log.i(TAG, "onServiceDisonnect");
                            // Dropping the list and the default makes every send method return
                            // false until the next scan.
                            mDevices = null;
                            mDefaultDevice = null;
                        }

                    }
            );
            if (mWearEngineClient == null) {
                Log.e(TAG, "connectToClient: WearEngineClient is null!");
                return;
            }

            // Started right after binding. Its callback rescans only when both levels meet the
            // minimums.
            getApiLevels(
                new ApiLevelsObtainedCallback() {
                    @Override
                    public void onResult(int clientApiLevel, int serviceApiLevel) {
                        if (isApiAvailableAndApiLevelOk(appContext)) {
                            scanForWearables(appContext,false);
                        }
                    }
                }
            );

        } catch (Throwable e) {
            Log.e(TAG, "connectToClient exception: ", e);
        }
    }

    /**
     * Queries both levels in parallel. Each success stores its value and calls the callback only
     * if the other value is already nonzero, so the callback comes from whichever answer arrives
     * second. A null or failed answer leaves that level at 0, and the callback is then not called.
     */
    private static void getApiLevels(ApiLevelsObtainedCallback callback) throws Exception {
        if (mWearEngineClient == null) {
            Log.e(TAG, "getApiLevels: WearEngineClient is null!");
            return;
        }
        mWearEngineClient.getClientApiLevel().addOnSuccessListener(
                        new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer value) {
                                if (value == null) {
                                    Log.e(TAG, "ClientApiLevel: null!");
                                    return;
                                }
                                mClientApiLevel = value;
                                Log.i(TAG, "ClientApiLevel: " + mClientApiLevel);
                                if ((mClientApiLevel > 0) && (mServiceApiLevel > 0)) {
                                    if (callback != null) {
                                        callback.onResult(mClientApiLevel, mServiceApiLevel);
                                    }
                                }
                            }
                        }
                )
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e(TAG, "ClientApiLevel error: ", e);
                            }
                        }
                );
        mWearEngineClient.getServiceApiLevel().
                addOnSuccessListener(
                        new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer value) {
                                if (value == null) {
                                    Log.e(TAG, "ServiceApiLevel: null!");
                                    return;
                                }
                                mServiceApiLevel = value;
                                Log.i(TAG, "ServiceApiLevel: " + mServiceApiLevel);
                                if ((mClientApiLevel > 0) && (mServiceApiLevel > 0)) {
                                    if (callback != null) {
                                        callback.onResult(mClientApiLevel, mServiceApiLevel);
                                    }
                                }
                            }
                        }
                )
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e(TAG, "ServiceApiLevel error: ", e);
                            }
                        }
                );
    }

    /**
     * Variant whose callback only runs the update signals; connectToClient uses it, and no caller
     * waits on the result.
     */
    public static boolean scanForWearables(Context context, boolean allowRequestPermissions)
    {
        return scanForWearables(context, allowRequestPermissions,
                new DevicesCallback() {
                    @Override
                    public void onAvailableDevices(List<Device> devices) {
                        runUpdateSignals();
                        if (mVerbose) {
                            Log.i(TAG, "scanForWearables: onAvailableDevices");
                        }
                    }
                }
        );
    }

    /**
     * No method here removes a listener. Listeners run from runUpdateSignals, which is called
     * after scans started by simpleUserInit or the two-argument scanForWearables, and after each
     * companion check.
     */
    public static void addUpdateSignals( Runnable listener){
        synchronized (mUpdateSignals) {
            mUpdateSignals.add(listener);
        }
    }

    /**
     * Signals are copied under the lock, as in WearConnection.findNodes, so a registration on
     * another thread does not break the run and no signal runs while the lock is held.
     */
    private static void runUpdateSignals() {
        List<Runnable> signals;
        synchronized (mUpdateSignals) {
            signals = new ArrayList<>(mUpdateSignals);
        }
        for (Runnable listener: signals) {
            listener.run();
        }
    }
    /**
     * Chains four asynchronous steps: a check for available devices, a permission check, an
     * optional permission request, then getDeviceList, which refreshes device state before calling
     * back. The return value says only whether the chain started. Results arrive on the callback,
     * with null for API problems, task failures or refused permissions.
     */
    public static boolean scanForWearables(Context context, boolean allowRequestPermissions, DevicesCallback callback)
    {
        try {
            if (callback == null) {
                Log.e(TAG, "scanForWearables: null callback!");
                return false;
            }
            // This check also covers the window before getApiLevels finishes, while both levels
            // are still 0.
            if (!isApiAvailableAndApiLevelOk(context)) {
                Log.w(TAG, "scanForWearables called but the API is not available or too low.");
                callback.onAvailableDevices(null);
                return false;
            }
            mDeviceClient.hasAvailableDevices().addOnSuccessListener(
                                    new OnSuccessListener<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean hasAvailableDevices)
                                        {
                                            if (hasAvailableDevices == null) {
                                                Log.e(TAG, "scanForWearables: null result!");
                                                callback.onAvailableDevices(null);
                                                return;
                                            }
                                            Log.i(TAG, "scanForWearables: success, result: " + (hasAvailableDevices == null ? "<null>" : ( hasAvailableDevices ? "has connected devices" : "no connected devices")));

                                            // Used only to decide whether to prompt: permissions
                                            // are requested only when a device is actually
                                            // available, so no prompt appears without a watch.
                                            boolean hasDevices = (hasAvailableDevices != null) && hasAvailableDevices;

                                            checkPermissions(context,
                                                    new CheckPermissionsCallback() {
                                                       @Override
                                                       public void onResult(boolean hasDeviceManager, boolean hasNotify) {
                                                           if (hasDeviceManager && hasNotify) {
                                                               // We already have permissions.
                                                               Log.i(TAG, "scanForWearables: already have permissions.");
                                                               getDeviceList(context, callback);
                                                           } else {
                                                               // We lack some permissions.
                                                               Log.i(TAG, "scanForWearables: lacking permissions");
                                                               // Prompting needs both the caller's consent and an
                                                               // available device; otherwise this branch ends here.
                                                               if (allowRequestPermissions && hasDevices) {
                                                                   // Let us request missing permissions.
                                                                   requestPermissions(context,
                                                                       new RequestPermissionsCallback() {
                                                                           @Override
                                                                           public void onResult(boolean success) {
                                                                               if (success) {
                                                                                   Log.i(TAG, "scanForWearables: got permissions");
                                                                                   getDeviceList(context, callback);
                                                                               } else {
                                                                                   Log.i(TAG, "scanForWearables: permissions refused!");
                                                                                   callback.onAvailableDevices(null);
                                                                               }
                                                                           }
                                                                       }
                                                                   );
                                                               }
                                                           }
                                                       }
                                                    }
                                                );
                                          }
                                    }
                                )
                                .addOnFailureListener(
                                    new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.e(TAG, "scanForWearables failed with exception: ", e);
                                            callback.onAvailableDevices(null);
                                        }
                                    }
                                );
            // True means the asynchronous chain was started, not that devices were found.
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "scanForWearables exception: ", e);
        }
        // Reached only after an exception, so the callback still learns of the failure.
        callback.onAvailableDevices(null);
        return false;
    }

    /**
     * Asks for DEVICE_MANAGER and NOTIFY together. The answer array is read by position in the
     * same order, so index 0 is the device manager flag and index 1 is the notify flag.
     */
    public static boolean checkPermissions(Context context, CheckPermissionsCallback callback)
    {
        try {
            if (callback == null) {
                Log.e(TAG, "checkPermissions: null callback!");
                return false;
            }
            if (!isApiAvailableAndApiLevelOk(context)) {
                Log.w(TAG, "checkPermissions called but the API is not available or too low.");
                callback.onResult(false, false);
                return false;
            }
            final Permission[] permissionsToCheck = { Permission.DEVICE_MANAGER, Permission.NOTIFY };
            mAuthClient.checkPermissions(permissionsToCheck)
                        .addOnSuccessListener(
                                new OnSuccessListener<Boolean[]>() {
                                    @Override
                                    public void onSuccess(Boolean[] permissions) {
                                        // A missing array, or one whose length differs from the
                                        // request, is treated as both permissions absent.
                                        if ((permissions == null) || (permissions.length != permissionsToCheck.length)) {
                                            Log.e(TAG, "checkPermissions onSuccess: invalid result!");
                                            callback.onResult(false, false);
                                            return;
                                        }
                                        Log.e(TAG, "checkPermissions: device manager=" + permissions[0] + ", notify=" + permissions[1]);
                                        callback.onResult(permissions[0], permissions[1]);
                                    }
                                }
                        )
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Log.e(TAG, "checkPermissions failed with exception: ", e);
                                        callback.onResult(false, false);
                                    }
                                }
                        );
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "checkPermissions exception: ", e);
        }
        callback.onResult(false, false);
        return false;
    }

    /**
     * Starts the authorization flow for both permissions. Task success only means the flow
     * started; the outcome comes through AuthCallback, where onOk with exactly two granted
     * permissions is success and any other list, or a cancel, is failure.
     */
    public static boolean requestPermissions(Context context, RequestPermissionsCallback callback)
    {
        try {
            if (callback == null) {
                Log.e(TAG, "checkPermissions: null callback!");
                return false;
            }
            if (!isApiAvailableAndApiLevelOk(context)) {
                Log.w(TAG, "checkPermissions called but the API is not available or too low.");
                callback.onResult(false);
                return false;
            }
            AuthCallback authCallback = new AuthCallback() {
                @Override
                public void onOk(Permission[] permissions) {
                    // Both permissions were requested, so anything but two granted entries, such
                    // as a partial grant of one, counts as failure.
                    if ((permissions == null) || (permissions.length != 2)) {
                        Log.e(TAG, "requestPermissions: invalid onOk parameters!");
                        callback.onResult(false);
                        return;
                    }
                    Log.i(TAG, "requestPermissions: obtained all permissions.");
                    callback.onResult(true);
                }
                @Override
                public void onCancel() {
                    callback.onResult(false);
                }
            };
            mAuthClient.requestPermission(
                                        authCallback,
                                        Permission.DEVICE_MANAGER,
                                        Permission.NOTIFY)
                    .addOnSuccessListener(
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void v) {
                                    Log.i(TAG, "Authorization request started.");
                                }
                            }
                    )
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.e(TAG, "Authorization request failed: ", e);
                                    callback.onResult(false);
                                }
                            }
                    );
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "requestPermissions exception: ", e);
        }
        callback.onResult(false);
        return false;
    }

    /**
     * Diagnostic only: exceptions from the Device getters are logged and do not reach the caller.
     */
    public static void logDevices(List<Device> devices) {
        if (devices == null) {
            Log.i(TAG, "logDevices: null");
            return;
        }
        try {
            if (devices.isEmpty()) {
                Log.i(TAG, "logDevices: empty list");
                return;
            }
            for (Device device : devices) {
                Log.i(TAG, "logDevices: \"" + device.getName() + "\", model \"" + device.getModel() + "\", " + (device.isConnected() ? "CONNECTED" : "not connected"));
            }
        } catch (Throwable e) {
            Log.e(TAG, "logDevices exception: ", e);
        }
    }

    /**
     * Fetches bonded devices. When a callback is given, every outcome passes through
     * setupDeviceMonitoring before the callback runs, so callers see mDevices and mDefaultDevice
     * already updated. On failure, the empty list given to setupDeviceMonitoring leaves mDevices
     * empty and clears the default.
     */
    private static boolean getDeviceList(Context context, DevicesCallback callback) {
        try {
            if (callback == null) {
                Log.e(TAG, "getDeviceList: null callback!");
                return false;
            }
            // Only availability is checked here, not API levels; scanForWearables has already
            // checked those before it gets here.
            if (!isApiAvailable(context)) {
                Log.w(TAG, "checkPermissions called but the API is not available!");
                setupDeviceMonitoring(context, null);
                callback.onAvailableDevices(null);
                return false;
            }
            mDeviceClient.getBondedDevices().addOnSuccessListener(
                    new OnSuccessListener<List<Device>>() {
                        @Override
                        public void onSuccess(List<Device> deviceList) {
                            logDevices(deviceList);
                            setupDeviceMonitoring(context, deviceList);
                            callback.onAvailableDevices(deviceList);
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.e(TAG, "Obtaining device list failed: ", e);
                                    setupDeviceMonitoring(context,null);
                                    callback.onAvailableDevices(null);
                                }
                            }
                    );
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "getDeviceList exception: ", e);
        }
        setupDeviceMonitoring(context,null);
        callback.onAvailableDevices(null);
        return false;
    }

    /**
     * Unregisters the monitor listener and P2P receiver of a device that left the list. Errors are
     * logged and ignored. Both references are cleared even when unregistering fails, so a
     * returning device gets fresh listeners.
     */
    private static void removeListenersFromDevice(DeviceInfo deviceInfo) throws Throwable {
        final String deviceName = deviceInfo.mDevice.getName();
        if (mVerbose) {
            Log.i(TAG, "removeListenersFromDevice " + deviceName);
        }
        if (deviceInfo.mMonitorListener != null) {
            MonitorListener monitorListener = deviceInfo.mMonitorListener.get();
            if (monitorListener != null) {
                try {
                    mMonitorClient.unregister(monitorListener);
                    if (mVerbose) {
                        Log.i(TAG, "removeListenersFromDevice: successfully unregistered monitor client for " + deviceName);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "removeListenersFromDevice: error unregistering listener for " + deviceName + ": ", e);
                    // Just ignore it.
                }
            }
            deviceInfo.mMonitorListener = null;
        }
        if (deviceInfo.mReceiver != null) {
            Receiver receiver = deviceInfo.mReceiver.get();
            if (receiver != null) {
                try {
                    if (mP2PClient != null) {
                        // Receiver removal is asynchronous; the reference is dropped before it
                        // completes.
                        mP2PClient.unregisterReceiver(receiver)
                                .addOnSuccessListener(
                                        new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void result) {
                                                if (mVerbose) {
                                                    Log.i(TAG, "removeListenersFromDevice: unregisterReceiver success for " + deviceName);
                                                }
                                            }
                                        }
                                )
                                .addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.e(TAG, "removeListenersFromDevice: unregisterReceiver failed with exception for " + deviceName + ": ", e);
                                                // Just ignore it.
                                            }
                                        }
                                );
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "removeListenersFromDevice: exception while unregistering receiver for " + deviceName + ": ", e);
                    // Just ignore this.
                }
            }
            deviceInfo.mReceiver = null;
        }
    }

    /**
     * Rebuilds mDevices from a device list. Each connected device keeps its old DeviceInfo when
     * one with the same UUID exists, gets monitoring listeners if it has none, and has its
     * companion status probed. Entries not carried over lose their listeners, and the default is
     * reselected at the end. A null list means no devices, and an outer exception drops both the
     * list and the default.
     */
    private static void setupDeviceMonitoring(Context context, List<Device> deviceList)
    {
        try {
            List<DeviceInfo> oldList = mDevices;
            List<DeviceInfo> newList = new ArrayList<DeviceInfo>();
            if (deviceList == null) {
                deviceList = new ArrayList<>();
            }
            if (mVerbose) {
                Log.i(TAG, "setupDeviceMonitoring: " + deviceList.size() + " devices");
            }
            // The new list is published before it is filled, so selectDefaultDevice, when called
            // from a monitor listener meanwhile, can see only the devices added so far.
            mDevices = newList;
            for (Device device: deviceList) {
                try {
                    if (device == null) {
                        Log.e(TAG, "setupDeviceMonitoring: null device!");
                        continue;
                    }
                    // Unconnected devices are left out entirely; their old entry stays in oldList
                    // and loses its listeners below.
                    if (!device.isConnected()) {
                        if (mVerbose) {
                            Log.i(TAG, "setupDeviceMonitoring: skipping unconnected device: " + device.getName());
                        }
                        continue;
                    }
                    DeviceInfo deviceInfo = null;
                    if (oldList != null) {
                        for (DeviceInfo it: oldList) {
                            // Entries are matched by device UUID through isSame.
                            if (isSame(device, it.mDevice)) {
                                // Move this DeviceInfo from the old list to the new list.
                                oldList.remove(it);
                                deviceInfo = it;
                                break;
                            }
                        }
                    }
                    if (deviceInfo == null) {
                        deviceInfo = new DeviceInfo();
                    }
                    // The Device object from this scan replaces the stored one, so later
                    // isConnected and send calls use it.
                    deviceInfo.mDevice = device;
                    // A listener is registered once per entry; a reused entry whose reference is
                    // still live keeps its existing registration.
                    if ((deviceInfo.mMonitorListener == null) || (deviceInfo.mMonitorListener.get() == null)) {
                        // Setup device monitoring for the device.
                        final DeviceInfo threadDeviceInfo = deviceInfo;
                        MonitorListener monitorListener = new MonitorListener() {

                            @Override
                            public void onChanged(int subscriptType, MonitorItem item, MonitorData data) {
                                try {
                                    // A connection change has no field to update here, because
                                    // selectDefaultDevice reads the connection state from the
                                    // devices directly.
                                    if (MonitorItem.MONITOR_ITEM_CONNECTION.getName().equals(item.getName())) {
                                        // The connection state of the monitored watch changed.
                                        Log.i (TAG, "Monitoring: \"" + device.getName() + "\" changed connection status: " + data.asInt());
                                        selectDefaultDevice();
                                    } else if (MonitorItem.MONITOR_ITEM_WEAR.getName().equals(item.getName())) {
                                        // The wear state of the monitored watch changed.
                                        int state = data.asInt();
                                        // 1 is worn and 2 is taken off; any other value is logged
                                        // and returns without reselecting the default.
                                        if (state == 1) {
                                            threadDeviceInfo.mIsWorn = true;
                                            Log.i (TAG, "Monitoring: \"" + device.getName() + "\" is worn.");
                                        } else if (state == 2) {
                                            threadDeviceInfo.mIsWorn = false;
                                            Log.i (TAG, "Monitoring: \"" + device.getName() + "\" is taken off.");
                                        } else {
                                            Log.w (TAG, "Monitoring: \"" + device.getName() + "\": unknown status: " + state + ".");
                                            return;
                                        }
                                        selectDefaultDevice();
                                      } else {
                                        Log.w (TAG, "Monitoring: \"" + device.getName() + "\": unknown monitored change.");
                                    }
                                } catch (Throwable e) {
                                    Log.e (TAG, "Monitoring: exception: ", e);
                                }
                            }

                        };
                        deviceInfo.mMonitorListener = new WeakReference<MonitorListener>(monitorListener);
                        // Both items are watched, so either a connection change or a wear change
                        // reselects the default device.
                        List<MonitorItem> monitorList = new ArrayList<MonitorItem>();
                        monitorList.add(MonitorItem.MONITOR_ITEM_CONNECTION); // Monitor changes in the connection status.
                        monitorList.add(MonitorItem.MONITOR_ITEM_WEAR);       // Monitor changes in the wearing state.
                        mMonitorClient.register(deviceInfo.mDevice,
                                                monitorList,
                                                monitorListener)
                                      .addOnFailureListener(
                                              new OnFailureListener() {
                                                  @Override
                                                  public void onFailure(Exception e) {
                                                      Log.e(TAG, "Failed to start monitoring for \"" + device.getName() + "\": ", e);
                                                      // Just ignore this.
                                                  }
                                              }
                                      )
                                      .addOnSuccessListener(
                                              new OnSuccessListener<Void>() {
                                                  @Override
                                                  public void onSuccess(Void v) {
                                                      Log.i(TAG, "Started monitoring status of \"" + device.getName() + "\"");
                                                  }
                                              }
                                      );
                    }
                    // Probed on every scan, reused entries included, so the installed flag follows
                    // installs and removals of the companion.
                    detectCompanionApp(context, deviceInfo);
                    mDevices.add(deviceInfo);
                    if (mVerbose) {
                        Log.i(TAG, "setupDeviceMonitoring: added " + device.getName() + " to the operating list.");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "setupDeviceMonitoring: exception while adding a device: ", e);
                    // Just ignore this device.
                }
            }
            // Remove any leftover listeners from the old list of devices.
            if (oldList != null) {
                // Entries still in oldList were not matched by any connected device in this scan.
                for (DeviceInfo deviceInfo: oldList) {
                    removeListenersFromDevice(deviceInfo);
                }
            }
            // Runs after the list is complete, so the choice considers all connected devices.
            selectDefaultDevice();
        } catch (Throwable e) {
            Log.e(TAG, "setupDeviceMonitoring exception (removing devices): ", e);
            // Just forget about all devices.
            mDevices = null;
            mDefaultDevice = null;
        }
    }

    /**
     * Starts an asynchronous isAppInstalled query for a connected device and returns true once it
     * is started; the result is written into the entry later. A positive answer sets
     * mSeenCompanionInstalled for the rest of the process and registers one P2P receiver per
     * entry, which routes messages to onReceive. Update signals run after every successful answer,
     * positive or not.
     */
    private static boolean detectCompanionApp(Context context, DeviceInfo deviceInfo) {
        try {
            if (mP2PClient == null) {
                Log.w(TAG, "detectCompanionApp: P2P client is null!");
                return false; // "No client".
            }
            if (mVerbose) {
                Log.i(TAG, "detectCompanionApp " + deviceInfo.mDevice.getName());
            }
            // The application context is captured for the receiver, which outlives this call.
            Context appContext = context.getApplicationContext();
            if (deviceInfo.mDevice.isConnected()) {
                String packageName = companionPackageName(context);
                mP2PClient.isAppInstalled(
                        deviceInfo.mDevice,
                        packageName
                )
                .addOnSuccessListener(
                        new OnSuccessListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean isCompanionInstalled) {
                                if (isCompanionInstalled == null) {
                                    Log.e(TAG, "detectCompanionApp: null received!");
                                } else {
                                    Log.i(TAG, "detectCompanionApp: " + isCompanionInstalled);
                                }
                                // Null is stored as well; pingCompanion and smartNotification
                                // treat it as not detected.
                                deviceInfo.mIsCompanionInstalled = isCompanionInstalled;
                                if ((isCompanionInstalled != null) && isCompanionInstalled) {
                                    mSeenCompanionInstalled = true;
                                }
                                if ( (isCompanionInstalled != null) && isCompanionInstalled ) {
                                    // An entry kept from an earlier scan with a live receiver is
                                    // not registered a second time.
                                    if ((deviceInfo.mReceiver == null) || (deviceInfo.mReceiver.get() == null)) {
                                        Receiver receiver = new Receiver() {
                                            @Override
                                            public void onReceiveMessage(Message message) {
                                                onReceive(appContext, deviceInfo.mDevice, message);
                                            }
                                        };
                                        deviceInfo.mReceiver = new WeakReference<Receiver>(receiver);
                                        mP2PClient.registerReceiver(deviceInfo.mDevice, receiver)
                                                  .addOnFailureListener(
                                                          new OnFailureListener() {
                                                              @Override
                                                              public void onFailure(Exception e) {
                                                                  Log.e(TAG, "detectCompanionApp: failed to register receiver for \"" + deviceInfo.mDevice.getName() + "\": ", e);
                                                                  // Just ignore this.
                                                              }
                                                        }
                                                  )
                                                  .addOnSuccessListener(
                                                          new OnSuccessListener<Void>() {
                                                              @Override
                                                              public void onSuccess(Void v) {
                                                                  Log.i(TAG, "detectCompanionApp: created P2P receiver for \"" + deviceInfo.mDevice.getName() + "\"");
                                                              }
                                                          }
                                                  );
                                    }
                                }

                                runUpdateSignals();
                            }
                        }
                )
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e(TAG, "detectCompanionApp: failed with exception: ", e);
                                // Just ignore this.
                                deviceInfo.mIsCompanionInstalled = null;
                            }
                        }
                );
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "detectCompanionApp exception: ", e);
        }
        return false;
    }

    /**
     * Reports through the callback whether the companion on a device answers a ping. An unknown or
     * negative install state, or a disconnected device, reports false without pinging. Returns
     * true only when the ping was started; the answer arrives later through PingCallback or, if
     * the task fails, as false.
     */
    private static boolean pingCompanion(Context context, DeviceInfo deviceInfo, PingResultCallback callback) {
        try {
            if (callback == null) {
                Log.e(TAG, "pingCompanion: null callback!");
                return false;
            }
            if (mP2PClient == null) {
                if (mVerbose) {
                    Log.i(TAG, "pingCompanion: no P2P client.");
                }
                return false;
            }
            if (deviceInfo.mIsCompanionInstalled == null) {
                Log.w(TAG, "pingCompanion: installation not detected!");
                callback.onResult(false);
                return false;
            }
            if (!deviceInfo.mIsCompanionInstalled) {
                Log.w(TAG, "pingCompanion: not installed!");
                callback.onResult(false);
                return false;
            }
            if (!deviceInfo.mDevice.isConnected()) {
                Log.w(TAG, "pingCompanion: device not connected!");
                callback.onResult(false);
                return false;
            }
            mP2PClient.ping(deviceInfo.mDevice,
                            new PingCallback() {
                                @Override
                                public void onPingResult(int resultCode) {
                                    // Only result code 202 counts as a running companion; any
                                    // other code reports false.
                                    if (resultCode == 202) {
                                        if (mVerbose) {
                                            Log.i(TAG, "pingCompanion: YES");
                                        }
                                        callback.onResult(true);
                                    } else {
                                        if (mVerbose) {
                                            Log.i(TAG, "pingCompanion: NO, code: " + resultCode);
                                        }
                                        callback.onResult(false);
                                    }
                                }
                            }
                    )
                    .addOnSuccessListener(
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void v) {
                                    // Ping started.
                                }
                            }
                    )
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.e(TAG, "pingCompanion failed with exception: ", e);
                                    callback.onResult(false);
                                }
                            }
                    )
            ;
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "pingCompanion exception: ", e);
        }
        return false;
    }

    /**
     * Picks the watch that receives notifications. The current default is kept while it is
     * connected and either worn or no other connected device is worn. Otherwise the first
     * connected and worn device wins, then the first connected device if no default remains.
     * Example: if default A is connected but taken off and B is connected and worn, A is not kept
     * and B becomes the default. If B were not worn either, A would stay.
     */
    private static void selectDefaultDevice() {
        try {
            boolean wasSelected = false;
            DeviceInfo firstConnectedDevice = null;
            DeviceInfo firstConnectedAndWornDevice = null;
            if ( (mDevices != null) && !mDevices.isEmpty() ) {
                for (DeviceInfo deviceInfo: mDevices) {
                    if (!deviceInfo.mDevice.isConnected()) continue; // skip unconnected devices
                    if (!wasSelected) {
                        // Device.equals decides whether the current default is among the listed
                        // devices, and it must also be connected to count.
                        if ((mDefaultDevice != null) && (deviceInfo.mDevice.equals(mDefaultDevice.mDevice))) {
                            wasSelected = true;
                        }
                    }
                    if (firstConnectedDevice == null) {
                        firstConnectedDevice = deviceInfo;
                    }
                    if (deviceInfo.mIsWorn) {
                        Log.i(TAG, "selectDefaultDevice: \"" + deviceInfo.mDevice.getName() + "\" is connected and worn.");
                        if (firstConnectedAndWornDevice == null) {
                            firstConnectedAndWornDevice = deviceInfo;
                        }
                    } else {
                        Log.i(TAG, "selectDefaultDevice: \"" + deviceInfo.mDevice.getName() + "\" is connected but not worn.");
                    }
                }
                if (wasSelected && (mDefaultDevice != null)) {
                    if (mDefaultDevice.mDevice.isConnected()) {
                        // We prefer the currently selected device, unless it becomes disconnected or not worn in comparison with another device in connected+worn state.
                        if (mDefaultDevice.mIsWorn || (firstConnectedAndWornDevice == null)) {
                            Log.i(TAG, "selectDefaultDevice: keeping previous: \"" + mDefaultDevice.mDevice.getName() + "\"");
                            return;
                        }
                    }
                }
                // A disconnected default is dropped, so that the fallback below can pick the first
                // connected device.
                if ( (mDefaultDevice != null) && !mDefaultDevice.mDevice.isConnected()) {
                    Log.i(TAG, "selectDefaultDevice: \"" + mDefaultDevice.mDevice.getName() + "\" was disconnected.");
                    mDefaultDevice = null;
                }
                if (firstConnectedAndWornDevice != null) {
                    mDefaultDevice = firstConnectedAndWornDevice;
                    Log.i(TAG, "selectDefaultDevice: first connected and worn device \"" + mDefaultDevice.mDevice.getName() + "\" is now default.");
                } else if ((mDefaultDevice == null) && (firstConnectedDevice != null)) {
                    mDefaultDevice = firstConnectedDevice;
                    Log.i(TAG, "selectDefaultDevice: first connected device \"" + mDefaultDevice.mDevice.getName() + "\" is now default.");
                } else {
                    if (mDefaultDevice != null) {
                        Log.i(TAG, "selectDefaultDevice: \"" + mDefaultDevice.mDevice.getName() + "\" stays default.");
                    } else {
                        Log.i(TAG, "selectDefaultDevice: nothing found.");
                    }
                }
            } else {
                // An empty or missing list leaves no default, so every send method returns false.
                if (mDefaultDevice != null) {
                    Log.i(TAG, "selectDefaultDevice: device list is empty, forgetting \"" + mDefaultDevice.mDevice.getName() + "\" as default device.");
                    mDefaultDevice = null;
                } else {
                    Log.i(TAG, "selectDefaultDevice: nothing to do.");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "setupDeviceMonitoring exception (removing default device): ", e);
            // Just forget the default device.
            mDefaultDevice = null;
        }
    }

    /**
     * Device identity across scans is the UUID.
     */
    private static boolean isSame(Device deviceA, Device deviceB) {
        return deviceA.getUuid().equals(deviceB.getUuid());
    }

    /**
     * Cuts text to fit a UTF-8 byte budget and appends "..." when it cuts; null becomes empty,
     * which callers treat as missing. It starts from at most maxLengthInBytes characters and drops
     * one character at a time until the bytes fit maxLengthInBytes minus 3. Example with limit 12:
     * "Hello wonderful" (15 bytes) starts as "Hello wonder", shrinks to "Hello won" (9 bytes) and
     * returns "Hello won..." (12 bytes).
     */
    private static String abbreviateString(String text, int maxLengthInBytes) {
        if (text == null) return "";
        byte[] utf8bytes = text.getBytes(StandardCharsets.UTF_8);
        int len = utf8bytes.length;
        if (len <= maxLengthInBytes) return text;
        String ellipsis = "...";
        // The ellipsis is ASCII, so its character count equals its byte count.
        int allowedLength = maxLengthInBytes - ellipsis.length();
        // Every character takes at least one byte, so this start is never too short. Example: ten
        // two-byte characters (20 bytes) at limit 12 start as all ten, shrink to four (8 bytes),
        // and with the ellipsis come to 11 bytes.
        String abbreviated = text.substring(0, Math.min(maxLengthInBytes, text.length()));
        while(abbreviated.getBytes(StandardCharsets.UTF_8).length > allowedLength) {
            abbreviated = abbreviated.substring(0, abbreviated.length()-1);
        }
        abbreviated = abbreviated + ellipsis;
        return abbreviated;
    }

    /**
     * Shows a notification on the default watch using the library's templates, built from the
     * extras of mobileIntent. Title and text each come from a preferred extra with a fallback, and
     * both are required. The advice id may append a hint about the companion app. Button taps come
     * back through the Action and are turned into intents by buttonIntentCreator. Returns true
     * once notify has been started.
     */
    public static boolean templateNotification(
            Context context,
            Intent mobileIntent,
            NotificationCreator.IntentCreator tapIntentCreator,
            NotificationCreator.IntentCreator buttonIntentCreator,
            int watchAdviceId
            ) {
        try {
            if (mDefaultDevice == null) return false;
            if (!isApiAvailableAndApiLevelOk(context)) {
                return false;
            }
            if (!mDefaultDevice.mDevice.isConnected()) {
                Log.i(TAG, "templateNotification: the default device is disconnected.");
                return false;
            }
            // The title falls back from WearableTitle to AppName; either is cut to 28 UTF-8 bytes.
            String title = abbreviateString(mobileIntent.getStringExtra("WearableTitle"), NOTIFICATION_TITLE_LIMIT);
            if (title.isEmpty()) {
                title = abbreviateString(mobileIntent.getStringExtra("AppName"), NOTIFICATION_TITLE_LIMIT);
                if (title.isEmpty()) {
                    Log.e(TAG, "templateNotification: title is mandatory!");
                    return false;
                }
            }
            // The text prefers the variant without counters and falls back to WearableText.
            String text = abbreviateString(mobileIntent.getStringExtra("WearableTextNoCounters"), NOTIFICATION_TEXT_LIMIT);
            if (text.isEmpty()) {
                // Alternative?
                text = abbreviateString(mobileIntent.getStringExtra("WearableText"), NOTIFICATION_TEXT_LIMIT);
                if (text.isEmpty()) {
                    Log.e(TAG, "templateNotification: WearableText is mandatory!");
                    return false;
                }
            }

            // Append information advice on how to start the companion app.
            int textSuffixResId = 0;
            // COMPANION_NO_ADVICE and any unknown id leave the suffix at 0, so nothing is
            // appended.
            switch(watchAdviceId) {
                case COMPANION_INSTALL_ADVICE:  // The companion is not installed.
                    textSuffixResId = R.string.harmonycompanion_install_advice;
                    break;
                case COMPANION_RUN_ADVICE:      // The companion is not running.
                    textSuffixResId = R.string.harmonycompanion_run_advice;
                    break;
            }

            if (textSuffixResId != 0) {
                // The hint is appended after abbreviation, so it is never cut and the final text
                // can exceed NOTIFICATION_TEXT_LIMIT.
                text = text + "\n\n" + context.getString(textSuffixResId);
            }

            // Skip updating an identical notification.
            if (title.equals(mLastNotifyTitle) && text.equals(mLastNotifyText)) {
                return false;
            }
            // Recorded before notify is called, so the skip above applies whatever the outcome of
            // this send.
            mLastNotifyTitle = title;
            mLastNotifyText  = text;

            final Context appContext = context.getApplicationContext();
            final int buttonCount;
            {
                int enabledButtonCount = 0;
                if (buttonIntentCreator != null) {
                    // Counts buttons as a contiguous run from index 0. With Button0 and Button1
                    // complete and Button2 missing, the count is 2; an incomplete Button0 gives 0
                    // even if later buttons exist. Without buttonIntentCreator no buttons are
                    // shown, since taps could not be turned into intents.
                    for (int i = 0; i < MAX_BUTTONS; ++i) {
                        String label = mobileIntent.getStringExtra("Button" + i + "Caption");
                        String id = mobileIntent.getStringExtra("Button" + i + "Id");
                        if ((label == null) || (id == null) || label.isEmpty() || id.isEmpty()) {
                            break;
                        }
                        enabledButtonCount = i + 1;
                    }
                }
                buttonCount = enabledButtonCount;
            }

            NotifyClient notifyClient = HiWear.getNotifyClient(context);
            Notification.Builder notificationBuilder = new Notification.Builder();
            notificationBuilder.setTitle(title);
            notificationBuilder.setText(text);
            // The template must match the number of button contents set below. The count never
            // exceeds MAX_BUTTONS, so the default branch is not reached.
            switch (buttonCount) {
                case 0:
                    notificationBuilder.setTemplateId(NotificationTemplate.NOTIFICATION_TEMPLATE_NO_BUTTON);
                    break;
                case 1:
                    notificationBuilder.setTemplateId(NotificationTemplate.NOTIFICATION_TEMPLATE_ONE_BUTTON);
                    break;
                case 2:
                    notificationBuilder.setTemplateId(NotificationTemplate.NOTIFICATION_TEMPLATE_TWO_BUTTONS);
                    break;
                case 3:
                    notificationBuilder.setTemplateId(NotificationTemplate.NOTIFICATION_TEMPLATE_THREE_BUTTONS);
                    break;
                default:
                    notificationBuilder.setTemplateId(NotificationTemplate.NOTIFICATION_TEMPLATE_NO_BUTTON);
                    break;
            }

            // Wildcard package name.
            notificationBuilder.setPackageName("com.*.*");

            if (buttonCount > 0) {
                HashMap<Integer, String> buttonContents = new HashMap<>();
                for (int i=0; i<buttonCount; ++i) {
                    // Keys 2, 3 and 4 stand for buttons 0, 1 and 2; onResult maps the same action
                    // numbers back to these indices.
                    int buttonKey = 2;
                    switch(i) {
                        case 1:
                            buttonKey = 3;
                            break;
                        case 2:
                            buttonKey = 4;
                            break;
                    }
                    // The short caption is preferred. The full caption is non-empty here because
                    // the counting loop required it. Labels are cut to 12 UTF-8 bytes.
                    String buttonText = mobileIntent.getStringExtra("Button" + i + "ShortCaption");
                    if ((buttonText == null) || buttonText.isEmpty()) {
                        buttonText = mobileIntent.getStringExtra("Button" + i + "Caption");
                    }
                    buttonText = abbreviateString(buttonText, NOTIFICATION_BUTTON_LIMIT);
                    buttonContents.put(buttonKey, buttonText);
                }
                notificationBuilder.setButtonContents(buttonContents);
            }

            Action action = new Action() {

                // Builds the button intent at tap time from the captured mobileIntent, so it
                // reflects the extras of the notification that was shown. The index check rejects
                // actions beyond the buttons shown.
                private void doAction(final int index) {
                    try {
                        if ((index < 0) || (index >= buttonCount)) {
                            Log.e(TAG, "Invalid button index: " + index);
                            return;
                        }
                        Log.i(TAG, "Processing tap to button #" + index);
                        String foreground = mobileIntent.getStringExtra("Button" + index + "Foreground");
                        // Only the exact string "1" brings the app to the foreground, while the
                        // raw extra is forwarded unchanged as BringToForeground.
                        boolean bringToForeground = (foreground != null) && foreground.equals("1");
                        Intent intent = buttonIntentCreator.create(bringToForeground);
                        // Send a suitable activity or broadcast intent.
                        intent.setPackage(appContext.getPackageName());
                        intent.putExtra("KeepaliveButtonCallback", mobileIntent.getStringExtra("Button" + index + "Id"));
                        intent.putExtra("BringToForeground", foreground);
                        NotificationCreator.sendButtonIntent(appContext, intent);
                    } catch (Throwable e) {
                        Log.e(TAG, "doAction exception: ", e);
                    }
                }

                @Override
                public void onResult(Notification notification, int action) {
                    // Handle the button actions.
                    switch (action) {
                        case 2:
                            // First button.
                            doAction(0);
                            break;
                        case 3:
                            // Second button.
                            doAction(1);
                            break;
                        case 4:
                            // Third button.
                            doAction(2);
                            break;
                    }
                }

                @Override
                public void onError(Notification notification, int errorCode, String errorMessage) {
                    // Handle the errors.
                    Log.e(TAG, "templateNotification action error: code=" + errorCode + ", message: " + (errorMessage == null ? "<null>" : errorMessage));
                }
            };

            notificationBuilder.setAction(action); // despite it's name, this is for *catching* click events on notifications

                // Only failures are logged; the return value below does not wait for delivery.
                notifyClient.notify(mDefaultDevice.mDevice, notificationBuilder.build())
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                    }
                                }
                        )
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Log.e(TAG, "NotifyClient.notify() failed with exception: ", e);
                                    }
                                }
                        );
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "templateNotification exception: ", e);
        }
        return false;
    }

    /**
     * Sends a UTF-8 text payload to the companion on the default device over P2P. Returns false
     * without sending when there is no default, the API or levels fail the check, no P2P client
     * exists, the device is disconnected or the data is empty. True means the send was started,
     * and the optional callback receives the send result code.
     */
    private static boolean sendMessage(final Context context, String description, String data, SendResultCallback callback) {
        try {
            if (mDefaultDevice == null) return false;
            if (!isApiAvailableAndApiLevelOk(context)) {
                return false;
            }
            if (mP2PClient == null) return false;
            if (!mDefaultDevice.mDevice.isConnected()) {
                Log.i(TAG, "sendMessage: the default device is disconnected.");
                return false;
            }
            if ((data == null) || data.isEmpty()) {
                Log.e(TAG, "sendMessage: message cannot be empty!");
                return false;
            }
            if (mVerbose) {
                Log.i(TAG, "sendMessage (\"" + description + "\", \"" + data + "\")");
            }

            Message.Builder builder = new Message.Builder();
            // A null description is allowed and leaves the message without one.
            if (description != null) builder.setDescription(description);
            byte[] payload = data.getBytes(StandardCharsets.UTF_8);
            // An oversized payload is only logged, and only in verbose mode; it is still sent.
            if (mVerbose && (payload.length > 1024)) {
                Log.e(TAG, "sendMessage: payload length is " + payload.length + " - maybe too much for some watch!");
            }
            builder.setPayload(payload);
            Message myMessage = builder.build();
            SendCallback sendCallback = new SendCallback() {
                @Override
                public void onSendResult(int resultCode) {
                    if (mVerbose) {
                        Log.i(TAG, "sendMessage sending result: " + resultCode);
                    }
                    if (callback != null) {
                        callback.onSendResult(resultCode);
                    }
                }
                @Override
                public void onSendProgress(long progress) {
                }
            };
            mP2PClient.send(mDefaultDevice.mDevice, myMessage, sendCallback)
                    .addOnSuccessListener(
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void v) {
                                    if (mVerbose) {
                                        Log.i(TAG, "sendMessage: success");
                                    }
                                }
                            }
                    )
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.e(TAG, "sendMessage failed with exception: ", e);
                                    // Just ignore this.
                                }
                            }
                    );
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "sendMessage exception: ", e);
        }
        return false;
    }

    /**
     * Turns the intent extras into a flat JSON object of strings for the companion, tagged with
     * COMMAND set to NOTIFICATION. A fixed set of keys is dropped, as is a full caption when a
     * short caption exists, and every other non-null value becomes its toString. On any outer
     * failure, including an intent without extras, the result is "{}".
     */
    private static String notificationToString(Context context, Intent mobileIntent) {
        try {
            Set<String> keys = mobileIntent.getExtras().keySet();
            JSONObject result = new JSONObject();
            result.put("COMMAND", "NOTIFICATION");
            for (String key: keys) {
                try {
                    // A Caption key is dropped only when the matching ShortCaption key is present,
                    // so the companion receives one label per button.
                    if (key.equals("Button0Foreground") || key.equals("Button1Foreground") || key.equals("Button2Foreground") || key.equals("LocationKeepaliveTitle") || key.equals("WearableVisibility") || key.equals("Visibility") || key.equals("Color") || key.equals("Subtext") || key.equals("WearableTitle") || key.equals("WearableText")
                            || key.equals("WearableMapPriority") || key.equals("StartForegroundNotification") || key.equals("UpdateWearableOnly") || key.equals("ShowWhen") || key.equals("AppName")
                            || (key.equals("Button0Caption") && (keys.contains("Button0ShortCaption")))
                            || (key.equals("Button1Caption") && (keys.contains("Button1ShortCaption")))
                            || (key.equals("Button2Caption") && (keys.contains("Button2ShortCaption")))
                    ) continue;
                    Serializable serializableValue = mobileIntent.getSerializableExtra(key);
                    if (serializableValue == null) continue;
                    String value = serializableValue.toString();
                    // ImageKey is reduced to a bare file name: the part before " @ " is split on
                    // "/", the last segment is kept, and ".png" or ".svg" is removed. Example:
                    // "icons/bus.png @ 2x" becomes "bus". If this fails, the full value is kept.
                    if (key.equals("ImageKey")) {
                        try {
                            String[] segments = value.split(" @ ")[0].split("/");
                            value = segments[segments.length - 1].replace(".png", "").replace(".svg", "");
                        } catch (Throwable e) {
                            Log.e(TAG, "Failed to simplify " + value + ": ", e);
                        }
                    }
                    if (mVerbose && mSuperVerbose) {
                        Log.i(TAG, "[NOTIFICATION]: \"" + key + "\" = \"" + value + "\"");
                    }
                    result.put(key, value);
                } catch (Throwable e) {
                    Log.e(TAG, "notificationToString unexpected key exception: ", e);
                }
            }
            // Filter out some possible duplicates of similar text fields.
            try {
                // WearableTextNoCounters is dropped when it is empty or equal to LongText, so the
                // same text is not sent twice.
                if (result.has("WearableTextNoCounters") && result.has("LongText")) {
                    String title1 = result.getString("WearableTextNoCounters");
                    String title2 = result.getString("LongText");
                    if (title1.isEmpty() || title1.equals(title2)) {
                        result.remove("WearableTextNoCounters");
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "notificationToString unexpected filtering exception: ", e);
            }
            String jsonText = result.toString();
            if (mVerbose) {
                Log.i(TAG, "[NOTIFICATION] JSON length: " + jsonText.length() + ", UTF-8 length: " + jsonText.getBytes(StandardCharsets.UTF_8).length);
            }
            return jsonText;
        } catch (Throwable e) {
            Log.e(TAG, "notificationToString exception: ", e);
        }
        // "{}" is also the value smartNotificationRemove treats as nothing stored, so a failed
        // serialization looks like no notification.
        return EMPTY_COMPANION_DATA;
    }

    /**
     * Handles type 1 text commands from the companion on the default device. TAP starts the stored
     * tap intent, BUTTON1 to BUTTON3 send the stored button intents, REPEAT resends the last JSON,
     * PING and API_VERSION get replies, and PONG and NOOP are only logged. Type 2 and unknown
     * types are only logged. The stored intents come from companionNotification and are cleared by
     * smartNotificationRemove.
     */
    private static void onReceive(Context context, Device fromDevice, Message message) {
        try {
            if (message.getType() == 1) {
                String description = message.getDescription();
                String data = new String(message.getData(), StandardCharsets.UTF_8);

                if (mVerbose) {
                    Log.i(TAG, "onReceive RECEIVED: " + (description == null ? "" : (description + ", ")) + "data: " + data);
                }

                // Messages from any watch other than the current default are ignored, so a second
                // paired watch cannot trigger actions.
                if (!mDefaultDevice.mDevice.equals(fromDevice)) {
                    Log.w(TAG, "onReceive: message from non-default device, ignoring.");
                    return;
                }

                if (data.equals("TAP")) {
                    Log.i(TAG, "onReceive: tap");
                    if (mTapIntent != null) {
                        context.startActivity(mTapIntent);
                    } else {
                        Log.w(TAG, "onReceive: tap intent not set!");
                    }
                } else if (data.equals("BUTTON1")) {
                    Log.i(TAG, "onReceive: button 1");
                    // BUTTON1 maps to index 0, because companionNotification fills mButtonIntents
                    // from Button0 onward.
                    if (mButtonIntents[0] != null) {
                        NotificationCreator.sendButtonIntent(context, mButtonIntents[0]);
                    } else {
                        Log.w(TAG, "onReceive: button 1 intent is not set!");
                    }
                } else if (data.equals("BUTTON2")) {
                    Log.i(TAG, "onReceive: button 2");
                    if (mButtonIntents[1] != null) {
                        NotificationCreator.sendButtonIntent(context, mButtonIntents[1]);
                    } else {
                        Log.w(TAG, "onReceive: button 2 intent is not set!");
                    }
                } else if (data.equals("BUTTON3")) {
                    Log.i(TAG, "onReceive: button 3");
                    if (mButtonIntents[2] != null) {
                        NotificationCreator.sendButtonIntent(context, mButtonIntents[2]);
                    } else {
                        Log.w(TAG, "onReceive: button 3 intent is not set!");
                    }
                } else if (data.equals("REPEAT")) {
                    if (mVerbose) {
                        Log.i(TAG, "onReceive: data repeat request");
                    }
                    // Resends whatever is currently stored, which is "{}" after
                    // smartNotificationRemove.
                    sendMessage(context, "NOTIFICATION", mLastCompanionData, null);
                } else if (data.equals("PING")) {
                    if (mVerbose) {
                        Log.i(TAG, "onReceive: ping");
                    }
                    sendMessage(context, "PONG", "PONG", null);
                } else if (data.equals("PONG")) {
                    if (mVerbose) {
                        Log.i(TAG, "onReceive: pong");
                    }
                } else if (data.equals("NOOP")) {
                    if (mVerbose) {
                        Log.i(TAG, "onReceive: noop");
                    }
                } else if (data.equals("API_VERSION")) {
                    if (mVerbose) {
                        Log.i(TAG, "onReceive: api version");
                    }
                    sendMessage(context, "API_VERSION","API_VERSION=" + MY_API_VERSION, null);
                } else {
                    Log.w(TAG, "onReceive: unknown command!");
                }
            } else if (message.getType() == 2) {
                Log.w(TAG, "onReceive: file uploads not supported yet!");
            } else {
                Log.w(TAG, "onReceive: uknown type: " + message.getType());
            }
        } catch (Throwable e) {
            Log.e(TAG, "onReceive exception: ", e);
        }
    }

    /**
     * Stores the JSON, rebuilds the button and tap intents that onReceive sends, and sends
     * the data. Returns true once the send was attempted; delivery is not awaited.
     */
    private static boolean companionNotification(Context context,
                                                 final Intent mobileIntent,
                                                 final NotificationCreator.IntentCreator tapIntentCreator,
                                                 final NotificationCreator.IntentCreator buttonIntentCreator
    ) {
        try {
            if (mDefaultDevice == null) return false;
            if (!isApiAvailableAndApiLevelOk(context)) {
                return false;
            }

            if (!mDefaultDevice.mDevice.isConnected()) {
                Log.i(TAG, "companionNotification: the default device is disconnected.");
                return false;
            }

            // Serialize the intent extra fields into a string.
            String newCompanionData = notificationToString(context, mobileIntent);
            // Stored before sending, so a REPEAT request can fetch it again even if this send
            // fails.
            mLastCompanionData = newCompanionData;

            // Prepare button intents.
            if (buttonIntentCreator != null) {
                int i = 0;
                // Uses the same contiguous run as templateNotification: the first incomplete
                // button stops the loop, and the slots after it are cleared below, so taps on
                // stale buttons send nothing.
                while (i < MAX_BUTTONS) {
                    String label = mobileIntent.getStringExtra("Button" + i + "Caption");
                    String id = mobileIntent.getStringExtra("Button" + i + "Id");
                    if ((label == null) || (id == null) || label.isEmpty() || id.isEmpty()) break;
                    String foreground = mobileIntent.getStringExtra("Button" + i + "Foreground");
                    boolean bringToForeground = (foreground != null) && (foreground.equals("1"));
                    Intent intent = buttonIntentCreator.create(bringToForeground);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("KeepaliveButtonCallback", mobileIntent.getStringExtra("Button" + i + "Id"));
                    intent.putExtra("BringToForeground", foreground);
                    mButtonIntents[i] = intent;
                    i += 1;
                }
                // Remove leftover old button intents.
                while (i < MAX_BUTTONS) {
                    mButtonIntents[i] = null;
                    i += 1;
                }
            } else {
                for (int i= 0; i < MAX_BUTTONS; ++i) {
                    mButtonIntents[i] = null;
                }
            }

            if (tapIntentCreator != null) {
                // The tap intent is always created to bring the app to the foreground.
                mTapIntent = tapIntentCreator.create(true);
                if (mTapIntent != null) {
                    mTapIntent.setPackage(context.getPackageName());
                }
            } else {
                mTapIntent = null;
            }

            sendMessage(context, "NOTIFICATION", mLastCompanionData, null);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "companionNotification exception: ", e);
        }
        return false;
    }

    /**
     * Chooses the delivery path on the default device. When the companion is known to be
     * installed, it pings first and then sends the JSON whatever the ping says, returning true as
     * soon as the ping is started. When the install state is false or still unknown, a template
     * notification with the install advice is shown instead.
     */
    public static boolean smartNotification(final Context input_context, final Intent mobileIntent, final NotificationCreator.IntentCreator tapIntentCreator, final NotificationCreator.IntentCreator buttonIntentCreator)
    {
        try {
            if (mDefaultDevice == null) return false;
            if (!isApiAvailableAndApiLevelOk(input_context)) {
                return false;
            }
            if (!mDefaultDevice.mDevice.isConnected()) {
                Log.i(TAG, "smartNotification: the default device is disconnected.");
                return false;
            }
            final Context context = input_context.getApplicationContext();
            // The entry is captured now, so the used flag lands on the pinged device even if the
            // default changes in the meantime.
            DeviceInfo deviceInfo = mDefaultDevice;
            // Boolean.TRUE.equals treats null, meaning not yet detected, the same as false.
            if (Boolean.TRUE.equals(mDefaultDevice.mIsCompanionInstalled)) {
                pingCompanion(input_context, mDefaultDevice,
                        new PingResultCallback() {
                            @Override
                            public void onResult(boolean isCompanionRunning) {
                                if (mVerbose) {
                                    if (isCompanionRunning) {
                                        Log.i(TAG, "smartNotification: ping succesful");
                                    } else {
                                        Log.i(TAG, "smartNotification: ping failed");
                                    }
                                }
                                // Whatever the result is, let's try to send it!
                                companionNotification(context, mobileIntent, tapIntentCreator, buttonIntentCreator);
                                deviceInfo.mIsCompanionUsed = true;
                            }
                        }
                );
                return true;
            }
            // No companion in use.
            if (mVerbose) {
                Log.i(TAG, "smartNotification: companion not installed, sending template notification");
            }
            // Returns the template result, which is false when the title and text match the last
            // template notification.
            return templateNotification(context, mobileIntent, tapIntentCreator, buttonIntentCreator, COMPANION_INSTALL_ADVICE);
        } catch (Throwable e) {
            Log.e(TAG, "smartNotification exception: ", e);
        }
        return false;
    }

    /**
     * Clears the stored button and tap intents on every call, so later taps on the watch send
     * nothing. Returns early when no companion notification is stored, so repeated calls do not
     * message the watch. The clearing message is sent only if the companion answers the ping.
     * mLastCompanionData is already reset by then, so the clearing is not tried again if the
     * companion was not running.
     */
    public static void smartNotificationRemove(Context context) {
        try {
            if (mVerbose) {
                Log.i(TAG, "smartNotificationRemove");
            }
            for (int i= 0; i < MAX_BUTTONS; ++i) {
                mButtonIntents[i] = null;
            }
            mTapIntent = null;
            if (mLastCompanionData.equals(EMPTY_COMPANION_DATA)) return;
            mLastCompanionData = EMPTY_COMPANION_DATA;
            Context appContext = context.getApplicationContext();
            // Requires a default device whose companion is known to be installed; otherwise
            // nothing is sent, although the stored data has already been reset above.
            if ((mDefaultDevice != null) && isApiAvailableAndApiLevelOk(context) && Boolean.TRUE.equals(mDefaultDevice.mIsCompanionInstalled)) {
                pingCompanion(appContext, mDefaultDevice,
                        new PingResultCallback() {
                            @Override
                            public void onResult(boolean isCompanionRunning) {
                                if (isCompanionRunning) {
                                    if (mVerbose) {
                                        Log.i(TAG, "smartNotificationRemove: clearing companion");
                                    }
                                    sendMessage(appContext, "NOTIFICATION", EMPTY_COMPANION_DATA, null);
                                }
                            }
                        }
                );
            } else {
                if (mVerbose) {
                    Log.i(TAG, "smartNotificationRemove: no companion");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "smartNotificationRemove exception: ", e);
        }
    }

    /**
     * Rescans without a permission prompt, then removes the companion notification if any bonded
     * device was returned. getDeviceList updates the default device before this callback runs, so
     * smartNotificationRemove sees the fresh selection.
     */
    public static void scanForDevicesAndRemoveNotification(Context context) {
        final Context cleanContext = context.getApplicationContext();
        scanForWearables(cleanContext, false, new DevicesCallback() {

            @Override
            public void onAvailableDevices(List<Device> deviceList) {

                if ((deviceList != null) && !deviceList.isEmpty()) {
                    smartNotificationRemove(cleanContext);
                }
            }

        });
    }

    /**
     * Sends a BUZZ command only to a companion that answers the ping. Returns true once the ping
     * is started, so true does not mean the watch buzzed. A default device without a detected
     * companion gets nothing.
     */
    public static boolean buzz(Context context)
    {
        try {
            if (mDefaultDevice == null) return false;
            if (!isApiAvailableAndApiLevelOk(context)) {
                return false;
            }
            if (!mDefaultDevice.mDevice.isConnected()) return false;
            if (!Boolean.TRUE.equals(mDefaultDevice.mIsCompanionInstalled)) return false;
            pingCompanion(context, mDefaultDevice,
                new PingResultCallback() {
                    @Override
                    public void onResult(boolean pingSuccess) {
                        if (pingSuccess) {
                            // Companion app is running.
                            sendMessage(context, "BUZZ", "BUZZ", null);
                        }
                    }
                }
            );
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "buzz exception: ", e);
        }
        return false;
    }

}
