/*
 * Tests UpdateReceiver's gates on starting UpdateService and the fallbacks it uses. Options are
 * given as command-line style flags through options(). Failed rechecks and updater results set RTC
 * alarms whose broadcast runs the check again. Without a usable job scheduler, network changes and
 * package upgrades take the job's place.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.dgismobile.UpdaterHost.*;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
    private static final long HOUR = 3600_000L;
    /**
     * With the night hours ending at 24, the shorter update interval applies: 480 minutes instead
     * of the 4320 that the 0 setting uses.
     */
    private static final String DAY = "--updater_night_hours_end=24 ";
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        freshProcess();
        alarms = shadowOf(app().getSystemService(AlarmManager.class));
    }

    /**
     * The options string is the assertion message, so a failure names the case; the check's result
     * and the actual service start must both match.
     */
    private static void check(boolean starts, String options) throws Exception {
        options(options);
        assertEquals(options, starts, UpdateReceiver.checkAndRun(app(), false, "test"));
        assertEquals(options, starts, started(UpdateService.class) != null);
    }

    /** The next alarm goes off in about this many ms; its broadcast is returned. */
    private Intent alarmIn(long ms) {
        // Checks the next alarm is RTC and fires within 5 s of now plus ms, then returns the
        // broadcast it would send.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(System.currentTimeMillis() + ms, alarm.getTriggerAtMs(), 5000);
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void checkAndRunStartsTheServiceOnlyWhenEveryCheckPasses() throws Exception {
        goodDevice();
        check(true, DAY);
        check(false, DAY + "--disable-update");
        // Thresholds: the last abort must be more than 720 minutes ago and the last update more
        // than 480 (4320 at night end 0); one minute either side flips the result.
        check(false, DAY + "--updater-last-abort-mins-ago=719");
        check(true, DAY + "--updater-last-abort-mins-ago=721");
        check(false, DAY + "--updater-last-update-mins-ago=479");
        check(true, DAY + "--updater-last-update-mins-ago=481");
        check(false, "--updater_night_hours_end=0 --updater-last-update-mins-ago=4319");
        check(true, "--updater_night_hours_end=0 --updater-last-update-mins-ago=4321");
        // A battery of 9 fails the check, while 10 passes.
        battery(9);
        check(false, DAY);
        battery(10);
        File maps = new File(app().getFilesDir(), "maps");
        maps.mkdirs();
        // vfs_path points the free-space check at the maps directory.
        write(new File(app().getFilesDir(), "vfs_path"), maps.getPath());
        ShadowStatFs.registerStats(maps, 1000, 1000, 100); // 400 KB free
        check(false, DAY);
        ShadowStatFs.registerStats(maps, 100_000, 100_000, 50_000); // 200 MB free of 400 MB
        check(true, DAY);
        // Under this network state the check fails until update_network allows any network.
        network(false, false);
        check(false, DAY);
        write(new File(app().getFilesDir(), "update_network"), "any");
        check(true, DAY);
        // The second network state fails even with update_network set to any.
        network(false, true);
        check(false, DAY);
        // Unfinished foreground downloads: any network but roaming, and no battery check.
        write(new File(app().getFilesDir(), "have_foreground_downloads"), "");
        // With downloads pending, battery 1 no longer blocks, but the second network state still
        // does.
        battery(1);
        check(false, DAY);
        network(false, false);
        check(true, DAY);
    }

    @Test
    public void failedRecheckAndUpdaterResultsSetTheAlarmThatRunsTheCheck() throws Exception {
        options(DAY);
        // Without a battery state, the recheck fails and sets a 4 h alarm whose broadcast carries
        // UpdateServiceAlarm.
        assertFalse(UpdateReceiver.checkAndRun(app(), true, "test")); // no battery state
        assertTrue(alarmIn(4 * HOUR).getBooleanExtra("UpdateServiceAlarm", false));
        // Updater result codes set the next alarm: even codes 0 and 2 wait 20 h, odd codes 1 and 3
        // wait 4 h.
        for (int code = 0; code <= 3; code++) {
            UpdateService.setAlarm(app(), code);
            alarmIn(code % 2 == 0 ? 20 * HOUR : 4 * HOUR);
        }
        goodDevice();
        UpdateService.setAlarmInSeconds(app(), 30);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The 30 s alarm is not a recheck, and firing it on a good device runs the check, which
        // starts the service.
        assertFalse(shadowOf(alarm.operation).getSavedIntent().hasExtra("UpdateServiceRecheckAlarm"));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(UpdateService.class));
    }

    @Test
    public void startActionsAndNetworkChangeWithoutJobScheduler() throws Exception {
        // A start request with false starts the service with GoodIntent, even before goodDevice.
        UpdateReceiver.sendStartUpdateService(app(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(UpdateService.class).getBooleanExtra("GoodIntent", false));
        goodDevice();
        // A start request with true starts the service only when foreground downloads are pending.
        UpdateReceiver.sendStartUpdateService(app(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(UpdateService.class)); // no foreground downloads to resume
        write(new File(app().getFilesDir(), "have_foreground_downloads"), "");
        UpdateReceiver.sendStartUpdateService(app(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(UpdateService.class));
        // With no job scheduler, a network change runs the check itself.
        shadowOf(app().getSystemService(JobScheduler.class)).failOnJob(1);
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(UpdateService.class));
    }

    @Test
    public void upgradeRunsTheUpdaterSoonWithoutDownloadsAndRepairsTheAlarm() throws Exception {
        // An upgrade resets the last update time to 0, and with no vfs_path it sets a 30 s alarm.
        app().getSharedPreferences(UpdateService.SETTINGS, 0).edit()
                .putLong(UpdateReceiver.LAST_UPDATE_KEY, System.currentTimeMillis()).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, app().getSharedPreferences(UpdateService.SETTINGS, 0).getLong(UpdateReceiver.LAST_UPDATE_KEY, -1));
        alarmIn(30_000);
        // Once vfs_path exists, the upgrade relies on the scheduled jobs and sets no alarm.
        write(new File(app().getFilesDir(), "vfs_path"), "/maps");
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm()); // the jobs stand
        freshProcess();
        // When scheduling job 2 fails, the upgrade falls back to a 4 h alarm.
        shadowOf(app().getSystemService(JobScheduler.class)).failOnJob(2);
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        alarmIn(4 * HOUR);
    }
}
