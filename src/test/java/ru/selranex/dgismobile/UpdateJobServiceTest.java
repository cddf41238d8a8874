/*
 * Tests UpdateJobService and the jobs that UpdateReceiver schedules: 1 and 2 for update checks, 3
 * as a pong, and 4 and 5 as one-shot night jobs. Each test starts from freshProcess, and
 * goodDevice sets up a device that passes the checks. Runs are triggered by hand through
 * onStartJob, and started reports the UpdateService start they caused. One test moves the default
 * time zone so that local time reads 00:05; tearDown puts the zone back.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.dgismobile.UpdaterHost.*;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobServiceTest {
    private static final long HOUR = 3600_000L;
    /**
     * The default zone is global, so it is saved here and restored after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private JobScheduler js;

    @Before
    public void setUp() {
        freshProcess();
        js = app().getSystemService(JobScheduler.class);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The scheduler starts the job with this id. */
    private static void runJob(int id) {
        // Only the job id is filled in, since it is all the service reads to pick what to run.
        Robolectric.setupService(UpdateJobService.class).onStartJob(
                new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
    }

    /** Hours have passed since the last updater job ran. */
    private static void later() {
        // A last job time of 0 makes the service treat the last run as hours ago, which gets past
        // the 5 s guard.
        app().getSharedPreferences("update_job_service", 0).edit().putLong("last_job_time", 0).commit();
    }

    @Test
    public void scheduleJobSchedulesTheTwoUpdaterJobsAndThePongOncePerProcess() {
        // Intervals come out as 6 h for job 1, 4 h for job 2 and 72 h for job 3.
        assertTrue(UpdateReceiver.scheduleJob(app()));
        assertEquals(6 * HOUR, js.getPendingJob(1).getIntervalMillis());
        assertEquals(4 * HOUR, js.getPendingJob(2).getIntervalMillis());
        assertEquals(72 * HOUR, js.getPendingJob(3).getIntervalMillis());
        js.cancelAll();
        // A second call in the same process reports success but schedules nothing, even after
        // cancelAll.
        assertTrue(UpdateReceiver.scheduleJob(app()));
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test
    public void updaterJobRunsTheCheckAndThePongJobOnlyRecordsItsTime() throws Exception {
        goodDevice();
        // The app is not exempt from battery optimizations here.
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), false);
        runJob(1);
        assertEquals(-1, UpdateJobService.getTimePassedSinceLastJobMs(app(), true));
        freshProcess();
        // The pong job starts no update service; it only records its time, which the true query
        // then reports as non-negative.
        runJob(3);
        assertNull(started(UpdateService.class));
        assertEquals(-1, UpdateJobService.getTimePassedSinceLastJobMs(app(), false));
        assertTrue(UpdateJobService.getTimePassedSinceLastJobMs(app(), true) >= 0);
        runJob(1);
        // After the pong has run, job 1 starts UpdateService with GoodIntent.
        assertTrue(started(UpdateService.class).getBooleanExtra("GoodIntent", false));
        // Job 2 gets past no checks: the 5 s guard against back-to-back runs stops it before any
        // start.
        runJob(2); // within 5 s of the last run
        assertNull(started(UpdateService.class));
    }

    @Test
    public void midnightRunIsPostponedToOneShotNightJobsThatRunTheCheck() throws Exception {
        goodDevice();
        UpdateReceiver.scheduleJob(app());
        // The last update an hour ago is recent enough that the midnight run postpones the check.
        app().getSharedPreferences(UpdateService.SETTINGS, 0).edit()
                .putLong(UpdateReceiver.LAST_UPDATE_KEY, System.currentTimeMillis() - HOUR).commit();
        // The offset makes local time 00:05 while staying in [-12 h, 12 h). For example, at 10:00
        // UTC the floorMod gives 2 h 05 min, minus 12 h is -9 h 55 min, and 10:00 - 9:55 = 00:05.
        long utcMsOfDay = System.currentTimeMillis() % (24 * HOUR);
        long offset = Math.floorMod(5 * 60_000L - utcMsOfDay + 12 * HOUR, 24 * HOUR) - 12 * HOUR;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "00:05"));
        // At 00:05 job 1 does not check; it leaves the periodic pong and adds one-shot jobs 4 and
        // 5.
        runJob(1);
        assertNull(started(UpdateService.class));
        assertTrue(js.getPendingJob(3).isPeriodic());
        for (int id : new int[] {4, 5}) {
            JobInfo job = js.getPendingJob(id);
            // Each night job waits 15 s to 2 h 15 s, has a deadline of at most 5 h 40 min, and its
            // wait is shorter than its deadline.
            assertTrue(job.getMinLatencyMillis() >= 15_000 && job.getMinLatencyMillis() <= 2 * HOUR + 15_000);
            assertTrue(job.getMaxExecutionDelayMillis() <= 6 * HOUR - 20 * 60_000L);
            assertTrue(job.getMinLatencyMillis() < job.getMaxExecutionDelayMillis());
        }
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, js.getPendingJob(4).getNetworkType());
        UpdateService.resetUpdateTime(app());
        later();
        // With the update time reset and the guard passed, night job 5 runs the check, which
        // starts the service.
        runJob(5);
        assertNotNull(started(UpdateService.class));
    }
}
