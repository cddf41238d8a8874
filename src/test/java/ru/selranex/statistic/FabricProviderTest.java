/*
 * Checks that crash reporting, set up when the application starts, receives custom keys, and that
 * Log.e both writes a line to FirebaseCrashlytics.log and records the exception passed in. It
 * relies on Robolectric creating the application before the test runs and on last from
 * AnalyticsTrackerTest. Calls is not reset here, so the records left by application start are
 * still there to read.
 */
package ru.selranex.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static ru.selranex.statistic.AnalyticsTrackerTest.last;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.selranex.logging.Log;
import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class FabricProviderTest {
    @Test
    public void applicationStartsCrashReportingThatGetsKeysLogsAndExceptions() {
        // GrymMobileApplication.onCreate has run FabricProvider.init.
        assertEquals("ENABLE_CRASHLYTICS_NDK/true", last("FirebaseCrashlytics.setCustomKey")[0] + "/"
                + last("FirebaseCrashlytics.setCustomKey")[1]);

        FabricProvider.setString(FabricProvider.KEY_DEEPLINK, "dgis://open");
        assertEquals("dgis://open", last("FirebaseCrashlytics.setCustomKey")[1]);

        Exception e = new IllegalStateException("broken");
        Log.e("Grym/Test", "failed", e);
        assertEquals("E/TAG: E/Grym/Test failed", last("FirebaseCrashlytics.log")[0]);
        assertSame(e, last("FirebaseCrashlytics.recordException")[0]);
    }
}
