/*
 * Tests the renderer detection handshake. The main activity starts the detector for a result with
 * request code 2. The detector stores the renderer string it is given in shared preferences and
 * finishes with RESULT_OK. RunDetectorIfNeeded then decides from the stored value whether
 * detection must run again. The second test shows that a null renderer, or a value of the wrong
 * type under the key, counts as nothing stored.
 */
package ru.selranex.gmbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.selranex.dgismobile.GrymMobileActivity;

@RunWith(RobolectricTestRunner.class)
public class GrymGlDetectorActivityTest
{
    @Test
    public void detectorStoresRendererOnceAndReturnsOk()
    {
        GrymMobileActivity main = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        // The detector is the first activity the main activity starts for a result during setup;
        // its intent is reused so the detector receives what the main activity passed.
        ShadowActivity.IntentForResult detect = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, detect.requestCode);

        GrymGlDetectorActivity detector = Robolectric.buildActivity(GrymGlDetectorActivity.class, detect.intent).setup().get();
        // What its renderer does once a GL context exists.
        detector.FinishWithResult("Mali-G78 MP14");
        assertTrue(detector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detector).getResultCode());
        // LoadRenderer reads through any Context of the same application, so the value stored by
        // the detector is visible from the main activity.
        assertEquals("Mali-G78 MP14", GrymGlDetectorActivity.LoadRenderer(main));

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // With a renderer stored, RunDetectorIfNeeded returns false for a fresh activity.
        assertEquals(false, GrymGlDetectorActivity.RunDetectorIfNeeded(next, 2));
    }

    @Test
    public void noRendererMeansDetectingAgain()
    {
        Context context = RuntimeEnvironment.getApplication();
        GrymGlDetectorActivity detector = Robolectric.buildActivity(GrymGlDetectorActivity.class).setup().get();
        // A null renderer still ends with RESULT_OK but leaves nothing that LoadRenderer returns.
        detector.FinishWithResult(null);
        assertEquals(Activity.RESULT_OK, shadowOf(detector).getResultCode());
        assertNull(GrymGlDetectorActivity.LoadRenderer(context));

        // An int stored under "Renderer" makes LoadRenderer return null rather than throw, so a
        // value of the wrong type is treated as missing.
        context.getSharedPreferences("GlDetectorPrefs", Context.MODE_PRIVATE).edit().putInt("Renderer", 1).commit();
        assertNull(GrymGlDetectorActivity.LoadRenderer(context));
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Returns true and starts detection for a result with the request code it was passed.
        assertTrue(GrymGlDetectorActivity.RunDetectorIfNeeded(next, 2));
        assertEquals(2, shadowOf(next).getNextStartedActivityForResult().requestCode);
    }
}
