/*
 * Checks once per process whether the package named by HMS_CORE_PACKAGE is installed and enabled,
 * and caches the answer in two static fields guarded by the class lock of the synchronized
 * isAvailable. The first call does the package lookup, and every later call returns the cached
 * value. A package installed or enabled after that first call is therefore not noticed until the
 * process restarts.
 */
package ru.selranex.hms;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import ru.selranex.logging.Log;

class HmsAvailability {
    private static final String TAG = "Grym/HmsAvailability";
    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    /**
     * Once mAvailableChecked is set, this value is kept for the process lifetime, as in
     * qsdk/ApiAvailability.
     */
    private static boolean mAvailable = false;
    private static boolean mAvailableChecked = false;

    /**
     * True when HMS Core is installed and enabled. What the boolean argument asks for cannot be
     * told from the code, so it is ignored.
     */
    static synchronized boolean isAvailable(Activity activity, boolean b) {
        if (!mAvailableChecked) {
            try {
                final ApplicationInfo info =
                        activity.getPackageManager().getApplicationInfo(HMS_CORE_PACKAGE, 0);
                // A package that is installed but disabled is cached as unavailable.
                mAvailable = info.enabled;
                Log.i(TAG, "isAvailable: " + mAvailable + ", installed: YES");
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "isAvailable: false, installed: NO");
                mAvailable = false;
            } catch (Throwable e) {
                Log.e(TAG, "isAvailable exception: " + e);
                mAvailable = false;
            }
            // Set even after an exception, so a failed check is cached as unavailable.
            mAvailableChecked = true;
        }
        return mAvailable;
    }
}
