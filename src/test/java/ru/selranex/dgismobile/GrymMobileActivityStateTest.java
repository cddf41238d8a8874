/*
 * Checks how the engine's saved state survives recreation, through both the bundle and a
 * large-state file in the cache dir, and covers the stop command and the fatal installation error
 * dialog. restore builds the activity from a saved bundle. The state string travels under
 * NATIVE_INSTANCE_STATE_KEY, or, when written to large-native-state.dat, the bundle keeps an empty
 * string plus its size under NATIVE_INSTANCE_STATE_FILE_SIZE_KEY. The file is read once on restore
 * and then deleted. tearDown zeroes the pointer of whichever instance getInstance returns.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.idle;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.launch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivityStateTest
{
    private static final String STATE = NativeStateSaver.NATIVE_INSTANCE_STATE_KEY;

    @Before
    public void setUp()
    {
        Calls.reset();
    }

    @After
    public void tearDown()
    {
        GrymMobileActivity.getInstance().setActivityUtilPtr(0);
    }

    private static ActivityController<GrymMobileActivity> restore(Bundle saved)
    {
        return Robolectric.buildActivity(GrymMobileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(saved);
    }

    private static File stateFile(GrymMobileActivity activity)
    {
        return new File(activity.getCacheDir(), "large-native-state.dat");
    }

    @Test
    public void recreationKeepsEngineStateAndDropsFragments()
    {
        Bundle saved = new Bundle();
        saved.putString(STATE, "state");
        ActivityController<GrymMobileActivity> controller = restore(saved);
        assertEquals("state", controller.get().savedNativeInstanceState());
        controller.get().registerSberFragment(new Fragment(), "sber");
        // Runs the pending fragment transaction so the tag can be found.
        idle(Duration.ZERO);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("sber"));

        // Before the engine is linked, its last state is carried on as it is.
        controller.recreate();
        GrymMobileActivity activity = controller.get();
        assertEquals("state", activity.savedNativeInstanceState());
        // Fragments are not carried into the recreated activity, while the engine state is.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sber"));

        activity.setActivityUtilPtr(7);
        Bundle out = new Bundle();
        // Once the engine is linked, saving calls nativeOnSaveInstanceState with the pointer, and
        // the bundle no longer holds the old state.
        controller.saveInstanceState(out);
        assertArrayEquals(new Object[] {7L}, Calls.of("GrymMobileActivity.nativeOnSaveInstanceState").get(0));
        assertEquals("", out.getString(STATE));
    }

    @Test
    public void largeStateGoesThroughFileOnce()
    {
        // 100000 chars with line breaks, which must come back as they were.
        String large = new String(new char[50000]).replace("\0", "x\n");
        Bundle saved = new Bundle();
        saved.putString(STATE, large);
        ActivityController<GrymMobileActivity> controller = restore(saved);
        Bundle out = new Bundle();
        controller.saveInstanceState(out);
        assertEquals("", out.getString(STATE));
        // Every char is ASCII, so the stored size equals the string length of 100000.
        assertEquals(100000L, out.getLong(NativeStateSaver.NATIVE_INSTANCE_STATE_FILE_SIZE_KEY));
        File file = stateFile(controller.get());
        assertTrue(file.exists());

        assertEquals(large, restore(out).get().savedNativeInstanceState());
        // Restoring reads the file and deletes it, so the state can be read back only once.
        assertFalse(file.exists());
    }

    @Test
    public void stopCommandSavesStateAndTellsEngineOnce()
    {
        ActivityController<GrymMobileActivity> controller = launch();
        GrymMobileActivity activity = controller.get();
        activity.setActivityUtilPtr(7);
        Intent stop = new Intent(activity, GrymMobileActivity.class).putExtra(GrymMobileActivity.COMMAND_STOP, true);
        // The stop command saves state through the engine, writes it to the file and then calls
        // nativeStopApplication.
        controller.pause().newIntent(stop).resume();
        // Forced into the file, though short; the engine then ends the process (not run here).
        assertTrue(stateFile(activity).exists());
        assertEquals(1, Calls.of("GrymMobileActivity.nativeOnSaveInstanceState").size());
        assertEquals(1, Calls.of("GrymMobileActivity.nativeStopApplication").size());

        // A second stop intent, copied from the first, does not stop the engine again.
        controller.pause().newIntent(new Intent(stop)).resume();
        assertEquals(1, Calls.of("GrymMobileActivity.nativeStopApplication").size());
    }

    @Test
    public void fatalErrorFromEngineShowsExitDialog() throws Exception
    {
        GrymMobileActivity activity = launch().get();
        // The dialog loops on the engine's thread; its Exit button ends the process and is not pressed.
        Thread engine = new Thread(() -> GrymMobileActivity.reportFatalInstallationErrorStatic(true));
        // A daemon thread, because the dialog loop would otherwise keep the JVM from exiting after
        // the test.
        engine.setDaemon(true);
        engine.start();
        // Polls up to 100 times at 50 ms for the dialog to appear.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
            Thread.sleep(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_not_installed_correctly), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Not cancelable, so neither back nor an outside touch can dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
