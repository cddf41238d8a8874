/*
 * Answers whether Google Play Services are usable by querying GoogleApiAvailability once per
 * process and caching the answer in two static flags guarded by the class lock. The first call
 * also logs the raw status through a name lookup and whether the error is user-resolvable.
 * isSberLoginAvailable returns false unconditionally.
 */
package ru.selranex.qsdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.selranex.logging.Log;

public class ApiAvailability {
    private static final String TAG = "Grym/ApiAvailability";
    private static boolean mAvailable = false;
    /**
     * Set after the first attempt whether it succeeded or threw, so a failure is cached as
     * unavailable and never retried.
     */
    private static boolean mAvailableChecked = false;

    public synchronized static boolean isGooglePlayServicesAvailable(Context context) {
        if (!mAvailableChecked) {
            try {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int result = googleAPI.isGooglePlayServicesAvailable(context);
                // Only SUCCESS counts as available; codes such as SERVICE_VERSION_UPDATE_REQUIRED
                // give false even when the user could resolve them.
                mAvailable = (result == ConnectionResult.SUCCESS);
                Log.i(TAG, "isGooglePlayServicesAvailable: " + mAvailable
                        + ", code: " + googlePlayServicesAvailabilityToString(result)
                        + ", resolvable: "
                        + (mAvailable || googleAPI.isUserResolvableError(result) ? "YES" : "NO"));
            } catch (Throwable e) {
                Log.e(TAG, "isGooglePlayServicesAvailable exception: " + e);
                mAvailable = false;
            }
            mAvailableChecked = true;
        }
        return mAvailable;
    }

    /**
     * Turns a status code into a name for the log only; a code not listed falls to default, e.g.
     * 42 gives UnknownCode#42.
     */
    private final static String googlePlayServicesAvailabilityToString(int code) {
        switch (code) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            case ConnectionResult.SERVICE_UPDATING:
                return "SERVICE_UPDATING";
            case ConnectionResult.SERVICE_INVALID:
                return "SERVICE_INVALID";
            default:
                return "UnknownCode#" + code;
        }
    }

    public synchronized static boolean isSberLoginAvailable() {
        return false;
    }
}
