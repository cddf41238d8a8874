/*
 * Answers device-condition queries with static helpers: running services through ActivityManager,
 * connection, type, metering and roaming through ConnectivityManager, battery from the sticky
 * battery broadcast, storage from StatFs and the storage-low broadcast, and a memory summary. The
 * methods share no state; each looks up its system service per call, the network ones through
 * connectivityManager and activeNetworkCapabilities. A caught failure becomes the negative answer,
 * so callers cannot tell an error from a real no.
 */
package ru.selranex.dgismobile;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;

import java.util.List;

import ru.selranex.logging.Log;

/**
 * Network, battery, storage and service state of the device. Every method except
 * hasEnoughDiskSpace catches everything and then answers false or "".
 */
public final class DeviceState {
    private static final String TAG = "Grym/DeviceState";

    //this class is not meant to be instantiated
    private DeviceState() {}

    /**
     * getRunningServices lists this app's services in all its processes, so a service running in
     * ":service" is seen from the main process too.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service without a cap.
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo info : services) {
                    // Matching uses the fully qualified class name, so classes with the same
                    // simple name in different packages are not confused.
                    if (info.service != null && serviceClass.getName().equals(info.service.getClassName()))
                        return true;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "isServiceRunning exception: ", t);
        }
        return false;
    }

    public static boolean isAnyInternetConnected(Context context) {
        try {
            // An active network that exists but is still connecting counts as not connected.
            NetworkInfo info = connectivityManager(context).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            Log.e(TAG, "isAnyInternetConnected exception: ", t);
        }
        return false;
    }

    /**
     * The active network is connected and is not cellular (Wi-Fi, Ethernet and the like).
     */
    public static boolean isBroadInternetConnected(Context context) {
        try {
            ConnectivityManager cm = connectivityManager(context);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The connected check comes first, so a network that is still connecting is rejected
            // before its capabilities are read.
            if (info == null || !info.isConnected())
                return false;
            NetworkCapabilities caps = activeNetworkCapabilities(cm);
            // Missing capabilities count as not broad, and any network that carries a cellular
            // transport is rejected.
            return caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (Throwable t) {
            Log.e(TAG, "isBroadInternetConnected exception: ", t);
        }
        return false;
    }

    public static boolean isActiveNetworkMetered(Context context) {
        try {
            // The system decides what is metered, so a metered Wi-Fi hotspot answers true here
            // even while isBroadInternetConnected is true.
            return connectivityManager(context).isActiveNetworkMetered();
        } catch (Throwable t) {
            Log.e(TAG, "isActiveNetworkMetered exception: ", t);
        }
        return false;
    }

    /**
     * NetworkInfo.isRoaming is deprecated from API 28, where the NOT_ROAMING capability replaces
     * it.
     */
    public static boolean isRoaming(Context context) {
        try {
            ConnectivityManager cm = connectivityManager(context);
            // Without an active network or its capabilities, this branch answers false, the same
            // as not roaming.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NetworkCapabilities caps = activeNetworkCapabilities(cm);
                return caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isRoaming();
        } catch (Throwable t) {
            Log.e(TAG, "isRoaming exception: ", t);
        }
        return false;
    }

    /**
     * For example "WIFI" or "MOBILE"; "NONE" without an active network.
     */
    public static String getActiveNetworkFamilyTypeName(Context context) {
        try {
            NetworkInfo info = connectivityManager(context).getActiveNetworkInfo();
            // "" marks a failure, distinct from "NONE" for no active network.
            return info != null ? info.getTypeName() : "NONE";
        } catch (Throwable t) {
            Log.e(TAG, "getActiveNetworkFamilyTypeName exception: ", t);
        }
        return "";
    }

    /**
     * True when the battery level is at least percent %. The sticky battery broadcast is read
     * without registering a receiver.
     */
    public static boolean hasPower(Context context, long percent) {
        try {
            // With a null receiver and a sticky action, registerReceiver only returns the last
            // battery broadcast, so nothing has to be unregistered.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null)
                return false;
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras default to -1, and a scale of zero would make the ratio meaningless;
            // both give false instead of a guess.
            if (level < 0 || scale <= 0)
                return false;
            // Cross-multiplied in long to avoid integer division: level 45 of scale 100 with
            // percent 50 gives 4500 >= 5000, false; level 150 of scale 300 gives 15000 >= 15000,
            // true.
            return level * 100L >= percent * scale;
        } catch (Throwable t) {
            Log.e(TAG, "hasPower exception: ", t);
        }
        return false;
    }

    /**
     * Throws if the path cannot be read; the caller takes that as low space. Both limits must
     * hold: the code does not say whether either one would be enough, so this is the stricter
     * reading.
     */
    public static boolean hasEnoughDiskSpace(String path, long percent, long megabytes) {
        StatFs statFs = new StatFs(path);
        long total = statFs.getTotalBytes();
        long available = statFs.getAvailableBytes();
        Log.d(TAG, "hasEnoughDiskSpace: " + available + " of " + total + " bytes available");
        // Example: total 64e9 bytes, available 4e9, percent 10 gives 4e11 >= 6.4e11, false;
        // megabytes 500 must be matched by at least 524288000 available bytes.
        return available * 100 >= total * percent && available >= megabytes * 1024 * 1024;
    }

    /**
     * The sticky ACTION_DEVICE_STORAGE_LOW broadcast is present only while storage is low (API < 26).
     */
    public static boolean storageLow(Context context) {
        try {
            // A null result, when the broadcast is not set, reads as not low.
            return context.registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null;
        } catch (Throwable t) {
            Log.e(TAG, "storageLow exception: ", t);
        }
        return false;
    }

    /**
     * What native code expects here cannot be determined from the code, so this is one line of the
     * system memory state.
     */
    public static String getDeviceLoadInformation(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // One line such as availMem=1073741824 totalMem=4294967296 threshold=226492416
            // lowMemory=false, with the byte values ActivityManager.MemoryInfo reports.
            return "availMem=" + memoryInfo.availMem + " totalMem=" + memoryInfo.totalMem +
                    " threshold=" + memoryInfo.threshold + " lowMemory=" + memoryInfo.lowMemory;
        } catch (Throwable t) {
            Log.e(TAG, "getDeviceLoadInformation exception: ", t);
        }
        return "";
    }

    private static ConnectivityManager connectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkCapabilities activeNetworkCapabilities(ConnectivityManager cm) {
        // A null active network yields null capabilities, which every caller reads as false.
        Network network = cm.getActiveNetwork();
        return network != null ? cm.getNetworkCapabilities(network) : null;
    }
}
