/*
 * Fetches the Google advertising-id info through the application context, returning null rather
 * than throwing when Play Services are unavailable or the lookup fails.
 */
package ru.selranex.qsdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import ru.selranex.logging.Log;

public class AdvertisementInfoGMS {
    public static final String TAG = "Grym/AdInfoGMS";

    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        try {
            // The availability answer is cached by ApiAvailability after its first call, so later
            // calls skip the services query.
            if (!ApiAvailability.isGooglePlayServicesAvailable(context.getApplicationContext())) {
                Log.w(TAG, "getAdvertisingIdInfo: Google Play Services are not available.");
                return null;
            }

            return AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.i(TAG, "getAdvertisingIdInfo: GMS not available.");
        } catch (Throwable e) {
            Log.w(TAG, "getAdvertisingIdInfo: exception: ", e);
        }
        return null;
    }
}
