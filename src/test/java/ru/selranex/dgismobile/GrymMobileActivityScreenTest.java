/*
 * Covers what the activity shows and how engine calls made from another thread change the window.
 * This includes splash removal and orientation, bar colours and fullscreen flags, the splash
 * signature height with and without soft keys, and the map surface's reports to the engine. The
 * static helpers launch, idle, splash, splashColor and mapSurface are shared with the launch and
 * state tests. onEngineThread runs a call on a fresh thread, joins it and then idles the main
 * looper, so any UI work the activity posts from that thread has finished before the asserts.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.List;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivityScreenTest
{
    @Before
    public void setUp()
    {
        // Clears recorded calls so that last() reads only calls made in this test.
        Calls.reset();
    }

    static ActivityController<GrymMobileActivity> launch()
    {
        return Robolectric.buildActivity(GrymMobileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    static void onEngineThread(Runnable call) throws InterruptedException
    {
        Thread engine = new Thread(call);
        engine.start();
        engine.join();
        idle(Duration.ofSeconds(1));
    }

    static void idle(Duration duration)
    {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static View splash(GrymMobileActivity activity)
    {
        // Returns null once the splash has been removed, which the removal tests rely on.
        return activity.getWindow().getDecorView().findViewById(R.id.splash_layout);
    }

    static int splashColor(GrymMobileActivity activity)
    {
        // Assumes the splash background is a ColorDrawable; any other drawable fails with a
        // ClassCastException.
        return ((ColorDrawable) splash(activity).getBackground()).getColor();
    }

    static MapSurfaceView mapSurface(GrymMobileActivity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Depends on the layout: the map view is the first child of the first child of the content
        // frame.
        return (MapSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static Object[] last(String call)
    {
        List<Object[]> calls = Calls.of(call);
        // Throws if the call was never recorded, because index -1 is out of range.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void engineRemovesSplash() throws Exception
    {
        GrymMobileActivity activity = launch().get();
        // Portrait is locked while the splash shows, and removing the splash releases the
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        onEngineThread(activity::removeJavaSplash);
        assertNull(splash(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // A launch time of zero or more means one was recorded; -1 means none was, as the next
        // test checks.
        assertTrue(activity.mLaunchTime >= 0);
    }

    @Test
    public void launchTimeNotRecordedAfterExtraPause() throws Exception
    {
        ActivityController<GrymMobileActivity> controller = launch();
        // The GL detector accounts for one pause; a second one is not a clean start.
        controller.pause().resume().pause().resume();
        onEngineThread(controller.get()::removeJavaSplash);
        assertNull(splash(controller.get()));
        // With the splash gone after two extra pause and resume cycles, the launch time stays at
        // -1.
        assertEquals(-1, controller.get().mLaunchTime);
    }

    @Test
    public void engineSetsSystemBars() throws Exception
    {
        GrymMobileActivity activity = launch().get();
        Window window = activity.getWindow();
        assertEquals(GrymMobileActivity.c_default_status_bar_color, window.getStatusBarColor());
        assertEquals(GrymMobileActivity.c_default_navigation_bar_color, window.getNavigationBarColor());
        // At first the decor only asks to lay out under the status bar.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, window.getDecorView().getSystemUiVisibility());

        onEngineThread(() -> {
            activity.setStatusBarColorNative(0xFF102030);
            activity.setNavigationBarColorNative(0xFF405060);
            activity.setFullscreenNative(false);
        });
        assertEquals(0xFF102030, window.getStatusBarColor());
        assertEquals(0xFF405060, window.getNavigationBarColor());
        // Turning fullscreen off clears every system UI flag, leaving 0.
        assertEquals(0, window.getDecorView().getSystemUiVisibility());
        float xdpi = activity.getResources().getDisplayMetrics().xdpi;
        // dpToPx scales by xdpi over 160 and rounds; for example, at 320 xdpi, 48 dp gives 96 px.
        assertEquals(Math.round(48 * xdpi / 160), activity.dpToPx(48));
    }

    @Test
    public void hardwareKeysShrinkSplashSignature()
    {
        GrymMobileActivity activity = launch().get();
        // The signature area is 96 dp at full height and loses 48 dp when there are no soft keys;
        // at density 2 that is 192 px down to 96 px.
        int fullHeight = Math.round(96 * activity.getResources().getDisplayMetrics().density);
        assertFalse(GrymMobileActivity.hasSoftKeys(activity));
        assertEquals(fullHeight - activity.dpToPx(48), signatureHeight(activity));

        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // A real display taller than the usable height is what makes hasSoftKeys true, and a new
        // activity is launched to measure the signature under that display.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRealHeight(height + 100);
        GrymMobileActivity withSoftKeys = launch().get();
        assertTrue(GrymMobileActivity.hasSoftKeys(withSoftKeys));
        assertEquals(fullHeight, signatureHeight(withSoftKeys));
    }

    private static int signatureHeight(GrymMobileActivity activity)
    {
        return splash(activity).findViewById(R.id.signature_bottom_layout).getLayoutParams().height;
    }

    @Test
    public void mapSurfaceReportsToEngine()
    {
        ActivityController<GrymMobileActivity> controller = launch();
        MapSurfaceView map = mapSurface(controller.get());
        // A newly created map is made active at once.
        assertArrayEquals(new Object[] {true}, last("MapSurfaceView.setActive"));

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(map).getFakeSurfaceHolder();
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
        // The second and third setSurface arguments are the reported width and height.
        assertEquals(320, last("MapSurfaceView.setSurface")[1]);
        assertEquals(470, last("MapSurfaceView.setSurface")[2]);
        // Every registered callback is fired, and a destroyed surface is reported as null with
        // zero size.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
        assertArrayEquals(new Object[] {null, 0, 0}, last("MapSurfaceView.setSurface"));

        map.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
        assertArrayEquals(new Object[] {24, 48}, last("GrymMobileActivity.nativeWindowInsetsChanged"));

        // Pausing and stopping the activity deactivates the map.
        controller.pause().stop();
        assertArrayEquals(new Object[] {false}, last("MapSurfaceView.setActive"));
    }
}
