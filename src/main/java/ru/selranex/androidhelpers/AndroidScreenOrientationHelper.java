/*
 * Locks an activity's requested orientation and later undoes the lock, as a pair of calls.
 * lockOrientation records the orientation requested before it and returns a LockerOrientationInfo,
 * which the caller keeps and passes to releaseLocker. The release restores the earlier value only
 * if the locked value is still the requested one, so a later request is not overridden. The
 * token's released flag is the only changing state and makes repeated releases harmless. Both
 * calls catch every Throwable and log it.
 */
package ru.selranex.androidhelpers;

import android.app.Activity;

import ru.selranex.logging.Log;

/**
 * Temporarily locks the requested orientation of an activity and restores it later.
 */
public final class AndroidScreenOrientationHelper {
    private static final String TAG = "Grym/AndroidScreenOrientationHelper";

    /**
     * One lock: the orientation requested before it, the value it applied, and whether it has been
     * released already.
     */
    public static class LockerOrientationInfo {
        private final int mPreviousOrientation;
        private final int mLockedOrientation;
        /**
         * Set by releaseLocker before it touches the activity, so a restore that throws is not
         * tried again.
         */
        private boolean mReleased = false;

        LockerOrientationInfo(int previousOrientation, int lockedOrientation) {
            mPreviousOrientation = previousOrientation;
            mLockedOrientation = lockedOrientation;
        }
    }

    private AndroidScreenOrientationHelper() {}

    public static int getRequestedOrientation(Activity activity) {
        return activity.getRequestedOrientation();
    }

    /**
     * Applies the given orientation (SCREEN_ORIENTATION_SENSOR_LANDSCAPE or _SENSOR_PORTRAIT).
     * Returns null if it could not be applied.
     */
    public static LockerOrientationInfo lockOrientation(int orientation, Activity activity) {
        try {
            // The current request is read before setRequestedOrientation; in the other order the
            // token would record the locked value as the previous one. If setRequestedOrientation
            // throws, the token is dropped and null is returned, which releaseLocker ignores.
            final LockerOrientationInfo info =
                    new LockerOrientationInfo(activity.getRequestedOrientation(), orientation);
            activity.setRequestedOrientation(orientation);
            return info;
        } catch (Throwable e) {
            Log.e(TAG, "lockOrientation exception: ", e);
            return null;
        }
    }

    /**
     * Restores the orientation saved by lockOrientation, unless something else has requested
     * another orientation meanwhile. Only the first call for a lock has any effect.
     */
    public static void releaseLocker(LockerOrientationInfo info, Activity activity) {
        try {
            if (info == null || info.mReleased)
                return;
            info.mReleased = true;
            // Example: a lock to sensor landscape taken while unspecified was requested, then
            // portrait requested elsewhere; the current value no longer equals the locked one, so
            // portrait stays.
            if (activity.getRequestedOrientation() == info.mLockedOrientation)
                activity.setRequestedOrientation(info.mPreviousOrientation);
        } catch (Throwable e) {
            Log.e(TAG, "releaseLocker exception: ", e);
        }
    }
}
