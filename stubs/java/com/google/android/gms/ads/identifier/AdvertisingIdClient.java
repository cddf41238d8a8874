// Stand-in for Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient: there is no advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public class AdvertisingIdClient {
    private static final String TAG = "StandIn";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(availability);
        }
        Log.i(TAG, "AdvertisingIdClient.getAdvertisingIdInfo: no advertising id");
        // Always throws once Play services are available, where the library returns an Info
        // holding the advertising id.
        throw new IOException("No advertising id");
    }

    public static final class Info {
    }
}
