/*
 * GL view for the detector: asks for an OpenGL ES 2 context with 8-bit RGBA, 16-bit depth and no
 * stencil, then attaches the detector renderer. If setup throws, the activity finishes with an
 * empty renderer string.
 */
package ru.selranex.gmbase;

import android.opengl.GLSurfaceView;

import ru.selranex.logging.Log;

class MyGLSurfaceView extends GLSurfaceView {
    public MyGLSurfaceView(GrymGlDetectorActivity activity) {
        super(activity);
        try {
            // Create an OpenGL ES 2.0 context
            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            setRenderer(new GrymGlDetectorRenderer(activity));
        } catch (Exception e) {
            Log.e(TAG, "EGL GrymGlDetectorActivity.MyGLSurfaceView exception: ", e);
            activity.FinishWithResult("");
        }
    }

    // CONSTANTS
    private static final String TAG = "Grym/GlDetectorView";
}
