// Stand-in for HMS Ads' AdvertisingIdClient (OAID): no ad id here.
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Log.i("StandIn", "AdvertisingIdClient.getAdvertisingIdInfo: no ad id");
        throw new IOException("No advertising id");
    }

    /**
     * Lacks getId and isLimitAdTrackingEnabled, which the HMS class offers.
     */
    public static final class Info {
        private Info() {
        }
    }
}
