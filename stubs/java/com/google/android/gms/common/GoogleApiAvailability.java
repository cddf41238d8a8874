// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability: services are present only if installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class GoogleApiAvailability {
    private static final String TAG = "StandIn";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        int result;
        try {
            // Only presence is checked, so an old or disabled package still gives SUCCESS, where
            // Play services would report SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED.
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            result = ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            result = ConnectionResult.SERVICE_MISSING;
        }
        Log.i(TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable: " + result);
        return result;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }
}
