/*
 * Checks the updater statistics that processLogs hands over. Autostart checks open sessions and
 * run results close them. Each processLogs call empties the sessions, while environmentInfo is
 * computed again from job-service preferences and from the autostart screens that are installed.
 * freshProcess and app come from UpdaterHost, and logs parses one processLogs result.
 */
package ru.selranex.statistic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.dgismobile.UpdaterHost.*;

import android.app.job.JobParameters;
import android.content.ComponentName;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.selranex.dgismobile.UpdateJobService;
import ru.selranex.qsdk.AutostartSettings;

@RunWith(RobolectricTestRunner.class)
public class UpdaterStatisticsV2Test {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    private static JSONObject logs() throws Exception {
        return new JSONObject(UpdaterStatisticsV2.processLogs(app()));
    }

    @Test
    public void processLogsHandsOverTheSessionsAndTheJobHealth() throws Exception {
        freshProcess();
        UpdaterStatisticsV2.logAutostartCheck(app(), new JSONObject().put("runner", "alarm").put("lowBattery", true), false);
        JSONObject root = logs();
        JSONObject session = root.getJSONArray("sessions").getJSONObject(0);
        // An autostart check alone gives a session that carries the check's own fields and an end
        // time, but no result yet.
        assertTrue(session.getBoolean("lowBattery") && session.has("endTs") && !session.has("result"));
        assertEquals(35, session.getInt("infoApiLevel"));
        JSONObject env = root.getJSONObject("environmentInfo");
        assertFalse(env.getBoolean("expectedJobSchedulerRun"));
        assertFalse(env.getBoolean("knownAutoStartSettings"));

        UpdaterStatisticsV2.logAutostartCheck(app(), new JSONObject().put("runner", "jobScheduler"), true);
        UpdaterStatisticsV2.logRunResult(app(), "error", "lostConnection");
        UpdaterStatisticsV2.logRunResult(app(), "done", null); // no session open
        root = logs();
        // Only one session: the earlier processLogs took the first, and the done result with no
        // session open adds none.
        assertEquals(1, root.getJSONArray("sessions").length());
        session = root.getJSONArray("sessions").getJSONObject(0);
        assertEquals("error", session.getString("result"));
        assertEquals("lostConnection", session.getString("errorReason"));
        // Reading again gives nothing, because the previous processLogs emptied the sessions.
        assertEquals(0, logs().getJSONArray("sessions").length());

        // Jobs scheduled 40 days ago; the updater job last ran 35 days ago, the pong job now.
        long now = System.currentTimeMillis();
        // commit() writes synchronously, so the job started next sees these times.
        app().getSharedPreferences("update_job_service", 0).edit().putLong("first_scheduling_time", now - 40 * DAY)
                .putLong("last_scheduling_time", now - DAY).putLong("last_job_time", now - 35 * DAY).commit();
        // Starting the job service here stands for the pong job running now, as the comment above
        // says. A later step overwrites the pong_job_time key.
        Robolectric.setupService(UpdateJobService.class).onStartJob(
                new JobParameters(null, null, 3, null, null, null, 0, false, false, false, null, null, null));
        env = logs().getJSONObject("environmentInfo");
        assertTrue(env.getBoolean("expectedJobSchedulerRun"));
        // The 35-day gap between the updater's last run and the pong, with one minute of tolerance
        // for the time the test itself takes.
        assertEquals(35 * DAY, env.getLong("jobSchedulerPong"), 60_000);
        assertFalse(env.getBoolean("jobSchedulerBroken"));
        app().getSharedPreferences("update_job_service", 0).edit().putLong("pong_job_time", now - 31 * DAY).commit();
        // Moving the pong back to 31 days ago turns jobSchedulerBroken true. With the pong at now
        // it was false.
        assertTrue(logs().getJSONObject("environmentInfo").getBoolean("jobSchedulerBroken"));

        // The vendor's second autostart screen is installed.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
        // Index 1 means the second known autostart screen matched, and that is what makes
        // knownAutoStartSettings true.
        assertEquals(1, AutostartSettings.autostartSettingsIndex(app()));
        assertTrue(logs().getJSONObject("environmentInfo").getBoolean("knownAutoStartSettings"));
    }
}
