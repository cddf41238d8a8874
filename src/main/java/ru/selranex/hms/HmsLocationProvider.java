/*
 * Location provider bridge bound to a native object through a pointer given at construction.
 * Availability is delegated to HmsAvailability, while the version is always 0, starting updates
 * only logs and returns request id 0, and activation calls a last-known-position method that does
 * nothing. The native methods take that pointer to pass state into native code, and cppDestroyed
 * zeroes it when the native side is gone.
 */
package ru.selranex.hms;

import android.app.Activity;
import android.location.Location;

import ru.selranex.androidhelpers.Log;

public class HmsLocationProvider {
    public HmsLocationProvider(long native_ptr) {
        native_ptr_ = native_ptr;
    }

    public static boolean isAvailable(Activity activity, boolean b) {
        return HmsAvailability.isAvailable(activity, b);
    }

    public static int getHmsVersion(Activity activity) {
        return 0;
    }

    public native Activity getActivity();

    public void lastKnownPosition() {}
    public native void huaweiApiClientLocationAvailable(long ptr, boolean b);
    public native void huaweiApiClientLocation(long ptr, Location location, boolean b, long l);
    public native void huaweiApiClientStatus(long ptr, int i);

    public void cppDestroyed() {
        Log.i(TAG, "cppDestroyed");
        native_ptr_ = 0;
    }

    public long startLocationUpdates(int resourcePriority, long suggestedIntervalMillis,
                                     long maxIntervalMillis, long smallestDisplacementThreshold,
                                     int updatePriority, long expiryDate, long expirationDurationMillis)
    {
        Log.i(TAG, "startLocationUpdates");
        return 0;
    }

    public void stopLocationUpdates(long req_id) {
        Log.i(TAG, "stopLocationUpdates(" + req_id + ")");
    }

    public void activate (boolean active)
    {
        if (active) {
            lastKnownPosition();
        }
    }

    public static final String TAG = "Grym/HmsLocProvider";
    /**
     * Zero means no native peer; volatile so that zeroing it in cppDestroyed is seen by other
     * threads.
     */
    private volatile long native_ptr_ = 0;
}
