/*
 * Robolectric tests of how GrymMobileActivity routes permission results, the back key and touches.
 * Each test gets a fresh activity from GrymMobileActivityScreenTest.launch() with the Calls record
 * cleared, and tearDown sets the native pointer back to 0. Permission answers are checked on the
 * activity, in the native callback and in attached fragments. Back presses go to registered
 * handlers in registration order, and touches reach a registered engine fragment regardless of
 * back handlers.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.launch;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.idle;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivityHandlersTest
{
    /**
     * Minimal fragment that counts touches on its view and keeps the last permission request code
     * it received; -1 means none has arrived.
     */
    public static class Panel extends Fragment
    {
        int touches;
        int permissionCode = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
        {
            View view = new View(inflater.getContext());
            // The listener returns true after counting, so it consumes every touch it sees.
            view.setOnTouchListener((v, event) -> ++touches > 0);
            return view;
        }

        @Override
        public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
        {
            permissionCode = code;
        }
    }

    private GrymMobileActivity activity;

    @Before
    public void setUp()
    {
        Calls.reset();
        activity = launch().get();
    }

    @After
    public void tearDown()
    {
        activity.setActivityUtilPtr(0);
    }

    @Test
    public void permissionResultReachesEngineAndFragments()
    {
        activity.setActivityUtilPtr(7);
        Panel panel = new Panel();
        activity.addFragment(panel);
        String camera = Manifest.permission.CAMERA;
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        activity.onRequestPermissionsResult(9, new String[] {camera, location},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.permissionRequestResponded(9));
        assertFalse(activity.permissionRequestResponded(8));
        assertTrue(activity.permissionWasGranted(9, camera));
        assertFalse(activity.permissionWasGranted(9, location));
        // Calls.of returns the argument arrays recorded under a name in call order, so get(0) is
        // the first native callback, made with the pointer as a long and then the request code.
        assertArrayEquals(new Object[] {7L, 9}, Calls.of("GrymMobileActivity.nativePermissionRequestCallback").get(0));
        assertEquals(9, panel.permissionCode);

        // A later answer for the same code replaces the earlier one.
        activity.onRequestPermissionsResult(9, new String[] {camera}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(activity.permissionWasGranted(9, camera));
    }

    @Test
    public void backGoesToHandlersInOrderUntilOneTakesIt()
    {
        List<String> asked = new ArrayList<>();
        // first records its name and returns false, because add returns true and is negated, so
        // the key moves on. second returns true and ends the walk, so third is never asked.
        SystemBackHandler first = () -> !asked.add("first");
        activity.registerSystemBackHandler(first);
        activity.registerSystemBackHandler(() -> asked.add("second"));
        activity.registerSystemBackHandler(() -> asked.add("third"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(Arrays.asList("first", "second"), asked);

        activity.unregisterSystemBackHandler(first);
        asked.clear();
        // Once first is unregistered, second is asked first and still takes the key.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(Arrays.asList("second"), asked);
    }

    @Test
    public void engineFragmentGetsTouchesBeforeBackHandlers()
    {
        Panel panel = new Panel();
        activity.registerSberFragment(panel, "sber");
        idle(Duration.ofMillis(100));
        // A second fragment registered under the same tag is expected to leave the first in place.
        // The idle calls let each fragment transaction run.
        activity.registerSberFragment(new Panel(), "sber");
        idle(Duration.ofMillis(100));
        assertSame(panel, activity.getSupportFragmentManager().findFragmentByTag("sber"));

        activity.registerSystemBackHandler(() -> true);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The back handler that always returns true does not stop this touch from reaching the
        // engine fragment's view.
        activity.dispatchTouchEvent(down);
        assertEquals(1, panel.touches);
        activity.removeFragment(panel);
        // With the fragment removed, the touch is still reported as handled, but the count stays
        // at 1.
        assertTrue(activity.dispatchTouchEvent(down));
        assertEquals(1, panel.touches);
    }
}
