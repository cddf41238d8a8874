/*
 * Gives a native map renderer its drawing surface and activity state, and reports window insets to
 * a listener. The constructor registers the view as its own holder callback, so surface changes
 * and teardown are passed on through the static native setSurface (null and zero size on destroy).
 * onStart and onStop, called by the host, switch the native setActive flag. Every native call is
 * made only when showsMap was true at construction and is wrapped so a failure is just logged.
 */
package ru.selranex.dgismobile;

import android.content.Context;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;

import ru.selranex.logging.Log;

public class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "Grym/MapSurfaceView";
    /**
     * Fixed at construction; when false the view never calls into native code, though insets still
     * reach the listener.
     */
    private final boolean mShowsMap;
    private final MapInsetsListener mInsetsListener;

    public MapSurfaceView(Context context, MapInsetsListener insetsListener, boolean showsMap) {
        super(context);
        mInsetsListener = insetsListener;
        getHolder().addCallback(this);
        mShowsMap = showsMap;
    }

    public boolean showsMap() {
        return mShowsMap;
    }

    /**
     * The native methods are static and take no reference to this view, so these calls carry no
     * information about which view instance made them.
     */
    public void onStart() {
        if (mShowsMap) {
            try {
                setActive(true);
            } catch (Throwable t) {
                Log.e(TAG, "onStart exception: ", t);
            }
        }
    }

    public void onStop() {
        if (mShowsMap) {
            try {
                setActive(false);
            } catch (Throwable t) {
                Log.e(TAG, "onStop exception: ", t);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // We'll get the surface on the next surfaceChanged after creation.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Passes the surface and its size to the native side.
        if (mShowsMap) {
            try {
                setSurface(holder.getSurface(), width, height);
            } catch (Throwable t) {
                Log.e(TAG, "surfaceChanged exception: ", t);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mShowsMap) {
            try {
                // Android does not allow the surface to be used after surfaceDestroyed returns, so
                // the native side is given null with a 0x0 size here, before that point.
                setSurface(null, 0, 0);
            } catch (Throwable t) {
                Log.e(TAG, "surfaceDestroyed exception: ", t);
            }
        }
    }

    private static native void setActive(boolean enable);
    private static native void setSurface(Surface surface, int width, int height);

    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        try {
            // super runs first and its result is returned unchanged; the listener receives the raw
            // system window top and bottom, for example a 63-pixel status bar and 126-pixel
            // navigation bar give onInsetsChanged(63, 126).
            WindowInsets result = super.onApplyWindowInsets(insets);
            onInsetsChanged(insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetBottom());
            return result;
        } catch (Throwable t) {
            Log.e(TAG, "onApplyWindowInsets exception: ", t);
            // On failure super is applied again so inset handling still completes.
            return super.onApplyWindowInsets(insets);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect rect) {
        try {
            return super.fitSystemWindows(rect);
        } catch (Throwable t) {
            Log.e(TAG, "fitSystemWindows exception: ", t);
            // Reports the insets as consumed when the framework call failed.
            return true;
        }
    }

    private void onInsetsChanged(int top, int bottom) {
        try {
            // A null listener is allowed and simply receives nothing.
            if (mInsetsListener != null) {
                mInsetsListener.onInsetsChanged(top, bottom);
            }
        } catch (Throwable t) {
            Log.e(TAG, "onInsetsChanged exception: ", t);
        }
    }
}
