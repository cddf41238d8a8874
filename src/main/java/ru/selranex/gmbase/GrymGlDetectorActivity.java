/*
 * Finds the device's OpenGL renderer string once and caches it in private shared preferences. A
 * caller passes its own activity to RunDetectorIfNeeded; if nothing is cached, this activity is
 * started for a result and shows a GL surface. The surface's renderer calls FinishWithResult from
 * the GL thread as soon as a context exists. FinishWithResult moves to the UI thread, saves the
 * string and finishes with RESULT_OK, and later LoadRenderer calls read the saved value. Back key
 * presses are consumed, so the user cannot leave before a result is reported.
 */
package ru.selranex.gmbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

import ru.selranex.logging.Log;

public class GrymGlDetectorActivity extends Activity {
    // PUBLIC PART
    public static boolean RunDetectorIfNeeded(Activity activity, int request_code) {
        // Returns true when the detector was started, so the caller should wait for its activity
        // result under request_code; false means a renderer is already cached.
        String renderer = LoadRenderer(activity);
        if (renderer == null) {
            Log.d(TAG, "[EGL] Starting detector activity...");
            activity.startActivityForResult(new Intent(activity, GrymGlDetectorActivity.class), request_code);
            return true;
        }
        return false;
    }

    public static String LoadRenderer(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(sPrefFile, MODE_PRIVATE);
            return prefs.getString(sRendererKey, null);
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to get renderer from shared preferences: ", e);
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "EGL GrymGlDetectorActivity.onCreate TID: " + Thread.currentThread().getId());

        mGLView = new MyGLSurfaceView(this);
        // Frames are drawn only on request, because the renderer does its work in onSurfaceCreated
        // and needs no continuous drawing.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setContentView(mGLView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView needs its host activity to forward pause and resume so it can pause and
        // resume its GL thread.
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }

    public void FinishWithResult(String renderer) {
        Log.d(TAG, "EGL GrymGlDetectorActivity.FinishWithResult: \"" + renderer + "\" TID: " + Thread.currentThread().getId());
        // Called from the GL thread by the renderer, or from the view constructor on failure, so
        // the save and finish are posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "EGL GrymGlDetectorActivity.FinishWithResult: \"" + renderer + "\" TID: " + Thread.currentThread().getId());
                // A null renderer is not saved, yet the activity still finishes with RESULT_OK, so
                // LoadRenderer stays null and the next RunDetectorIfNeeded starts detection again;
                // an empty string is saved and counts as a result.
                SaveRenderer(renderer);

                setResult(RESULT_OK);
                finish();
            }
        });
    }

    // KEY HANDLERS
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and key up so neither reaches the default handling
        // that would close the activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // PRIVATE PART
    private void SaveRenderer(String renderer) {
        if (renderer == null) {
            Log.w(TAG, "EGL GrymGlDetectorActivity.SaveRenderer: won't write null string!");
            return;
        }

        SharedPreferences prefs = getSharedPreferences(sPrefFile, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(sRendererKey, renderer);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // LoadRenderer in this process sees the value immediately.
        edit.apply();
    }

    private GLSurfaceView   mGLView;

    // CONSTANTS
    private static final String TAG = "Grym/GlDetectorActivity";
    /**
     * Shared by LoadRenderer and SaveRenderer; renaming the file or key loses the cached renderer
     * and forces detection again.
     */
    private static final String sPrefFile = "GlDetectorPrefs";
    private static final String sRendererKey = "Renderer";
}
