package ru.selranex.qsdk;

import android.graphics.SurfaceTexture;

import ru.selranex.logging.Log;

/**
 * Listen to new frames for a given surface.
 */
public class SurfaceTextureOnFrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "Grym/SurfTexListener";

    /** Native pointer. */
    private long mNativePtr = 0;

    /** Set the pointer to 0 to disable the listener. */
    synchronized public void setNativePtr(long ptr) {
        mNativePtr=ptr;
    }

    /**
     * Both methods share the monitor, so once setNativePtr(0) returns, no callback can still be
     * using the old pointer. Native failures are logged, not thrown into the caller's thread.
     */
    @Override
    synchronized public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            if (mNativePtr != 0) {
                frameAvailable(mNativePtr);
            }
        } catch (Throwable e) {
            Log.e(TAG, "frameAvailable exception: ", e);
        }
    }

    /** Native implementation. */
    native public static void frameAvailable(long ptr);
}
