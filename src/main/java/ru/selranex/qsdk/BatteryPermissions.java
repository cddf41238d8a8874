/*
 * Opens a settings screen where the user can exempt the app from battery optimization. It first
 * looks for one of a fixed list of Huawei system-manager activities and launches the first one
 * installed. Otherwise, on Android 6.0 and later, it falls back to the standard
 * ignore-optimizations settings. Activities are started from the stored application context with
 * new-task and clear-task flags. Static helpers use the same list to report whether such a screen
 * exists and whether optimization still applies to this package.
 */
package ru.selranex.qsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import ru.selranex.logging.Log;

public class BatteryPermissions {
    public static String TAG = "Grym/BatteryPermissions";

    /**
     * Entries use ComponentName's flattened package/class form; only the class part is compared
     * against installed activity names.
     */
    private static final String[] mHuaweiSpecificPowerActivities = {
            "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/com.huawei.permissionmanager.ui.MainActivity"
    };

    private Context mContext;

    public BatteryPermissions(Context context) {
        // Only the application context is kept, which is why launches below must add
        // FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
    }

    public void requestDisableOptimization() {
        Log.i(TAG, "Disable battery optimization is requested");

        // The generic screen is tried only when no Huawei activity was launched; its boolean
        // result is discarded.
        boolean handledByHuaweiActivity = requestHuaweiOptimizationDisabler();
        if (handledByHuaweiActivity) {
            return;
        }

        requestCommonOptimizationDisabler();
    }

    private boolean requestHuaweiOptimizationDisabler() {
        try {
            // Does a package named `com.huawei.systemmanager` exist?
            if (mContext.getPackageManager().getPackageInfo("com.huawei.systemmanager", 0) != null) {
                PackageInfo info = mContext.getPackageManager().getPackageInfo("com.huawei.systemmanager", PackageManager.GET_ACTIVITIES);
                if (info != null && info.activities != null) {
                    // The outer loop walks installed activities and the inner loop the known list,
                    // so the first installed activity, in the package's own order, that matches
                    // any entry is launched.
                    for (ActivityInfo activityInfo : info.activities) {
                        if (activityInfo != null && activityInfo.name != null) {
                            for (String activityName : mHuaweiSpecificPowerActivities) {
                                if (activityInfo.name.equals(ComponentName.unflattenFromString(activityName).getClassName())) {
                                    Intent huaweiIntent = new Intent();
                                    huaweiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    // The component is built from the installed activity name,
                                    // which equals the class part of the matched entry.
                                    huaweiIntent.setComponent(new ComponentName("com.huawei.systemmanager", activityInfo.name)); // settings for battery power control
                                    mContext.startActivity(huaweiIntent);
                                    Log.i(TAG, "Disabling battery optimizer for Huawei phone with: " + activityInfo.name);
                                    return true;
                                }
                            }
                        }
                    }
                    // Reached when the package exists but no activity matches; the method then
                    // returns false and the generic screen is tried.
                    Log.i(TAG, "There were no known Huawei power activities.");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Huawei battery optimizer is not available", e);
        } catch (Throwable e) {
            Log.e(TAG, "Exception opening Huawei Battery optimizer settings: ", e);
        }

        return false;
    }

    private boolean requestCommonOptimizationDisabler() {
        try {
            // Below Android 6.0 nothing is launched and false is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i(TAG, "Disabling battery optimizer for Android");
                Intent settingsIntent = new Intent();
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // This action opens the general list of optimization exemptions, not a prompt for
                // this package alone.
                settingsIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                mContext.startActivity(settingsIntent);
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Exception opening Android optimizer settings: ", e);
        }

        return false;
    }

    public static boolean isOptimizerAvailable(Context appContext) {
        // True on any Android 6.0+ device even without Huawei components; on older devices only a
        // matching Huawei activity makes it true.
        return isHuaweiOptimizerAvailable(appContext) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Same matching as the launch path, but with one package lookup, debug logging of every
     * activity name, and no launch.
     */
    private static boolean isHuaweiOptimizerAvailable(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.huawei.systemmanager", PackageManager.GET_ACTIVITIES);
            if (info != null && info.activities != null) {
                Log.d(TAG,"Huawei sysmanager activities list:");
                for (ActivityInfo activityInfo : info.activities) {
                    if (activityInfo != null && activityInfo.name != null) {
                        Log.d(TAG, "Activity name: " + activityInfo.name);
                        for (String activityName : mHuaweiSpecificPowerActivities) {
                            if (activityInfo.name.equals(ComponentName.unflattenFromString(activityName).getClassName())) {
                                Log.i(TAG, "Huawei battery optimizer available: " + activityInfo.name);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Huawei battery optimizer is not available");
        } catch (Throwable e) {
            Log.e(TAG, "Something went wrong while trying to find Huawei Battery optimizer", e);
        }

        return false;
    }

    /**
     * True only when a screen is available, the SDK is 6.0 or later and the package is not exempt;
     * a pre-6.0 Huawei device therefore reports false.
     */
    public static boolean isOptimizerEnabled(Context context) {
        if (isOptimizerAvailable(context)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    boolean ignoringOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
                    // isIgnoringBatteryOptimizations is true for an exempt package, so its
                    // negation means optimization still applies.
                    return !ignoringOptimizations;
                }
            } catch (Throwable e) {
                Log.w(TAG, "Failed to check  battery optimizer status: ", e);
            }
        }
        return false;
    }
}
