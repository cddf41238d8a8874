/*
 * Follows one Log call into every place it is written. These are logcat (read through ShadowLog),
 * the log file, crash reporting and a developer notification that counts errors. Crash reporting
 * is read through last, which returns the arguments of the most recent recorded call with that
 * name. v4.options holds -G and is reloaded through V4options.forget before anything is logged.
 */
package ru.selranex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.statistic.AnalyticsTrackerTest.last;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ru.selranex.qsdk.V4options;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void logReachesLogcatFileCrashReportingAndDeveloperNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getExternalFilesDir(null), "v4.options").toPath(), "-G\n".getBytes());
        V4options.forget();

        Log.i("Grym/Test", "hello");
        // The crash log line has the form: level letter, slash, tag, space, message.
        assertEquals("I/Grym/Test hello", last("FirebaseCrashlytics.log")[0]);
        Log.e("Grym/Test", "draw failed", "#0 render", 42, "/src/map/render.cpp", "draw");
        Throwable native_ = (Throwable) last("FirebaseCrashlytics.recordException")[0];
        assertEquals("draw failed", native_.getMessage());
        assertEquals("render.cpp.draw(/src/map/render.cpp:42)", native_.getStackTrace()[0].toString());

        // Logcat order for the tag: the info message, then the error's stack text, then the error
        // message.
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("Grym/Test");
        assertEquals("hello", logcat.get(0).msg);
        assertTrue(logcat.get(1).msg.endsWith("#0 render"));
        assertEquals("draw failed", logcat.get(2).msg);

        Log.flush();
        String file = new String(Files.readAllBytes(
                new File(app.getExternalFilesDir(null), "logs/" + app.getPackageName() + ".txt").toPath()));
        // The file line has the form: level letter, timestamp, zone offset in parentheses, tag in
        // brackets, message. (?s) lets .* match across the lines around it.
        assertTrue(file, file.matches("(?s).*\nI [-0-9: ]+\\([-+0-9]+\\) \\[Grym/Test\\] hello\n.*"));
        assertTrue(file.contains("[Grym/Test] draw failed"));

        // The developer notification is posted through the main looper, so the looper is run idle
        // before notification 15 is read; its text counts the one error.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Errors logged: 1",
                shadowOf(nm).getNotification(15).extras.getCharSequence("android.text").toString());
    }
}
