/*
 * Checks the application's uncaught exception handler. A crash on a worker thread is recorded to
 * crash reporting, written to the log file together with the earlier log lines, and then passed to
 * the handler that was installed before it. sChained is volatile because the worker thread writes
 * it and the test thread reads it.
 */
package ru.selranex.qsdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.selranex.statistic.AnalyticsTrackerTest.last;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ru.selranex.logging.Log;

@RunWith(RobolectricTestRunner.class)
public class UnhandledExceptionHandlerTest {
    private static volatile Throwable sChained;

    /** Runs before the application starts, so the app's handler chains to this one. */
    @BeforeClass
    public static void installPreviousHandler() {
        // The handler only stores the throwable and does not rethrow, so the test process goes on
        // after the crash.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> sChained = e);
    }

    @Test
    public void crashIsLoggedFlushedAndHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Log.i("Grym/Test", "just before the crash");
        RuntimeException crash = new RuntimeException("boom");
        Thread thread = new Thread(() -> { throw crash; }, "worker");
        thread.start();
        // The uncaught handler runs on the dying worker thread before it ends, so after join the
        // chained value and the log file are already written.
        thread.join();

        assertSame(crash, sChained);
        assertSame(crash, last("FirebaseCrashlytics.recordException")[0]);
        String file = new String(Files.readAllBytes(
                new File(app.getExternalFilesDir(null), "logs/" + app.getPackageName() + ".txt").toPath()));
        assertTrue(file.contains("just before the crash"));
        // No flush is called first, so the handler itself writes the log file out before passing
        // the crash on.
        assertTrue(file.contains("Uncaught exception in thread worker"));
    }
}
