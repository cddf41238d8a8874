/*
 * Renderer used only to read the GL_RENDERER string on the GL thread once the surface is created
 * and hand it to the detector activity, which saves it and finishes; resize and draw callbacks do
 * nothing.
 */
package ru.selranex.gmbase;

import android.opengl.GLES10;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GrymGlDetectorRenderer implements GLSurfaceView.Renderer {
    public GrymGlDetectorRenderer(GrymGlDetectorActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Report the GL renderer name back to the activity as soon as a context exists
        String renderer = GLES10.glGetString(GLES10.GL_RENDERER);
        mActivity.FinishWithResult(renderer);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 unused) {
    }

    private GrymGlDetectorActivity mActivity = null;
}
