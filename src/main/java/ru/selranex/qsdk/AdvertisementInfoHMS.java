/*
 * Reads the Huawei advertising-id info, but only on Android 8.0 or later on devices whose
 * manufacturer string equals HUAWEI, ignoring case; other devices and any failure yield null.
 */
package ru.selranex.qsdk;

import android.content.Context;
import android.os.Build;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

import ru.selranex.logging.Log;

public class AdvertisementInfoHMS {
    public static final String TAG = "Grym/AdInfoHMS";

    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        try {
            // On other manufacturers the HMS call is never made, so a null here does not mean a
            // read failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                return AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            } else {
                Log.i(TAG, "[OAID] Avoid reading on this device.");
                return null;
            }
        } catch (IOException e) {
            // Silently ignored; no identifier is returned
        } catch (Throwable e) {
            Log.w(TAG, "[OAID] getAdvertisingIdInfo: unexpected exception: ", e);
        }
        return null;
    }
}
