/*
 * Finds which entry in a fixed list of vendor activity components can be opened on this device. It
 * asks the package manager to resolve an explicit intent for each entry in turn. The returned
 * index points into mAutostartActivities, so callers can rely on it only while that array keeps
 * its order. A result of -1 means that nothing resolved or that the lookup threw.
 */
package ru.selranex.qsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ru.selranex.logging.Log;

/**
 * Known vendor screens where the user can allow the app to start in the background.
 */
public class AutostartSettings {
    private static final String TAG = "Grym/AutostartSettings";

    // Only the Huawei startup manager screens that BatteryPermissions opens are known.
    private static final ComponentName[] mAutostartActivities = {
            new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
    };

    /**
     * Returns the index of the first known screen that resolves on this device, or -1 if none does
     * or the check fails.
     */
    public static int autostartSettingsIndex(Context context) {
        try {
            for (int i = 0; i < mAutostartActivities.length; ++i) {
                // resolveActivity returns null when no installed activity matches the component,
                // and the loop then moves on to the next entry, so the earliest match wins.
                final Intent intent = new Intent().setComponent(mAutostartActivities[i]);
                if (context.getPackageManager().resolveActivity(intent, 0) != null)
                    return i;
            }
        } catch (Throwable e) {
            Log.e(TAG, "autostartSettingsIndex exception: ", e);
        }
        return -1;
    }
}
