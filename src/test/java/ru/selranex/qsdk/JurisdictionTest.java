/*
 * Checks the privacy switch. With the jurisdiction flag set, the attribution calls are anonymized
 * and stopped, and analytics events and crash log lines are not sent, while the local file log
 * still records. Revoking consent replaces the push token and clears the local log. Clearing the
 * flag records stop with false. Calls keeps every recorded call by name, and last returns the
 * arguments of the newest one.
 */
package ru.selranex.qsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.statistic.AnalyticsTrackerTest.last;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.logging.Log;
import ru.selranex.statistic.AnalyticsTracker;
import ru.selranex.statistic.AnalyticsTrackerTest;
import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class JurisdictionTest {
    @Test
    public void anonymizingStopsTrackingAndRevokedConsentDeletesTokenAndLogs() throws Exception {
        GrymMobileActivity a = AnalyticsTrackerTest.startStatistics(activity -> { });
        // Reset after startup, so only calls made while the flag is set are counted.
        Calls.reset();

        Jurisdiction.setJurisdiction(a, true);
        AnalyticsTracker.sendUserSearched(a, "cafe", true);
        Log.i("Grym/Test", "while anonymized");
        // The anonymize and stop calls run on the main looper, so it is run idle before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, last("AppsFlyerLib.anonymizeUser")[0]);
        assertEquals(true, last("AppsFlyerLib.stop")[0]);
        assertTrue(Calls.of("AppsFlyerLib.logEvent").isEmpty());
        assertTrue(Calls.of("MyTracker.trackEvent").isEmpty());
        assertTrue(Calls.of("FirebaseCrashlytics.log").isEmpty());

        File log = new File(a.getExternalFilesDir(null), "logs/" + a.getPackageName() + ".txt");
        // Flushed so that the file read below sees the line.
        Log.flush();
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("while anonymized"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Jurisdiction.onUserRevokedConsent(a);
        // Revoking consent must produce a different push token from the one read just before.
        assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());
        // The same file no longer holds the line written while anonymized.
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("while anonymized"));

        Jurisdiction.setJurisdiction(a, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, last("AppsFlyerLib.stop")[0]);
    }
}
