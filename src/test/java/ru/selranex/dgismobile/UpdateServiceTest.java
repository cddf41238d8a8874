/*
 * Drives UpdateService under Robolectric from its first start until it stops itself, and checks
 * what the rest of the updater reads afterwards: the recent-update flag, pending job 1 in
 * JobScheduler, and the session in the statistics log. The first test reuses one ServiceController
 * and feeds it further start intents. It takes them from the app's queue of started services
 * through started(), so the order of the queued starts matters. The third test checks
 * UpdateReceiver's static helpers for stopping, killing and timestamps without a running service.
 * Each test begins with freshProcess so that static state from an earlier test does not carry
 * over.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.dgismobile.UpdaterHost.*;

import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Collections;

import ru.selranex.statistic.UpdaterStatisticsV2;

// UpdateService.onDestroy ends the process with System.exit, so no test destroys the service.
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * Its shadow lets the tests set the running-service and process lists that UpdateReceiver
     * looks at.
     */
    private ActivityManager am;

    @Before
    public void setUp() {
        // Clears the cached options and the static job flag, and marks the app as exempt from
        // battery optimisation, before every test.
        freshProcess();
        am = app().getSystemService(ActivityManager.class);
    }

    @Test
    public void runsUpdaterMainOnTheVfsDirectoryAndRecordsTheResult() throws Exception {
        // The updater only does its work when vfs_path in filesDir names an existing directory;
        // the second test shows that without this file the service only reschedules.
        File maps = new File(app().getFilesDir(), "maps");
        maps.mkdirs();
        write(new File(app().getFilesDir(), "vfs_path"), maps.getPath());
        UpdateReceiver.sendStartUpdateService(app(), false);
        // Runs anything the receiver posted to the main looper, so its start request is queued
        // before started() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The service is built with the intent UpdateReceiver queued, so it sees exactly the
        // extras the receiver set; 1 is the start id.
        ServiceController<UpdateService> controller =
                Robolectric.buildService(UpdateService.class, started(UpdateService.class)).create().startCommand(0, 1);
        UpdateService service = controller.get();
        // Polls up to 200 times at 50 ms, about 10 seconds, because the service stops itself
        // asynchronously; the assert after the loop turns a timeout into a failure instead of a
        // hang.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(UpdateReceiver.updatedRecently(app()));
        // Job 1 must be pending because the service schedules the next run before it stops.
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(1));
        // processLogs returns JSON text whose sessions array holds the recorded runs; the first
        // entry must show the in-app runner finishing with done.
        JSONObject session = new JSONObject(UpdaterStatisticsV2.processLogs(app()))
                .getJSONArray("sessions").getJSONObject(0);
        assertEquals("application", session.getString("runner"));
        assertEquals("done", session.getString("result"));

        // A network change while it runs reaches the engine inside updaterMain.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // Listing UpdateService as running and setting the engine as running put the service in
        // the state in which a connectivity broadcast is forwarded to it.
        info.service = new ComponentName(app(), UpdateService.class);
        shadowOf(am).setServices(Collections.singletonList(info));
        service.setNativeRunning(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = started(UpdateService.class);
        // The forwarded start carries ShouldCheckNetworkState=true; the service gets it as start
        // id 2.
        assertTrue(check.getBooleanExtra("ShouldCheckNetworkState", false));
        controller.withIntent(check).startCommand(0, 2);
        // No service has the class name of Void, so this call drains the rest of the queue and
        // later started() calls see only new starts.
        started(Void.class); // the manifest receiver forwarded it too

        // The engine's notification keeps the service in the foreground; its cancel comes back
        // through NotificationReceiver.
        UpdateNotification notification = new UpdateNotification(service, 7L, "Maps", "Cancel", true);
        shadowOf(Looper.getMainLooper()).idle();
        controller.withIntent(started(UpdateService.class)).startCommand(0, 3);
        assertEquals(19, shadowOf(service).getLastForegroundNotificationId());
        // Sending the first action's PendingIntent acts as a tap on Cancel; the start it causes
        // comes back as start id 4.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        controller.withIntent(started(UpdateService.class)).startCommand(0, 4);
        // After finish, one more forwarded start (id 5) must take the service out of the
        // foreground.
        notification.finish(service);
        shadowOf(Looper.getMainLooper()).idle();
        controller.withIntent(started(UpdateService.class)).startCommand(0, 5);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Every entry under these two tags must be below ERROR, so a failure that was only logged
        // as an error still fails the test.
        for (String tag : new String[] {"Grym/UpdateService", "Grym/UpdateNotification"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                assertTrue(item.msg, item.type < Log.ERROR);
            }
        }
    }

    @Test
    public void withoutVfsPathTheServiceOnlyReschedules() throws Exception {
        // The intent sets GoodIntent itself instead of going through UpdateReceiver, and no
        // vfs_path exists; stopSelf has already happened when startCommand returns, so no polling
        // is needed.
        UpdateService service = Robolectric.buildService(UpdateService.class,
                new Intent(app(), UpdateService.class).putExtra("GoodIntent", true)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(1));
        assertFalse(UpdateReceiver.updatedRecently(app()));
    }

    @Test
    public void engineStopsKillsAndRecordsTheUpdater() throws Exception {
        // The stop is checked through the stop request the call leaves in the shadow application.
        UpdateReceiver.stopUpdateService(app());
        assertEquals(UpdateService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        String name = app().getPackageName();
        // With no pid file given, the process named package plus :service, pid 4242, is the one
        // killed, and the call returns true.
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(name + ":service", 4242, null)));
        assertTrue(UpdateReceiver.killUpdateService(app(), null));
        assertTrue(ShadowProcess.wasKilled(4242));
        File pid = new File(app().getFilesDir(), "lock.pid");
        // lock.pid holds 4343 with a trailing newline, which killUpdateService must still read as
        // the pid.
        write(pid, "4343\n");
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(name + ":car", 4343, null)));
        // While pid 4343 belongs to the package's :car process, the kill is refused and the call
        // returns false.
        assertFalse(UpdateReceiver.killUpdateService(app(), pid.getPath()));
        assertFalse(ShadowProcess.wasKilled(4343));
        // Once 4343 no longer appears in the process list (only the main process 4141 does), the
        // pid from the file is killed and the call returns true.
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(name, 4141, null)));
        assertTrue(UpdateReceiver.killUpdateService(app(), pid.getPath()));
        assertTrue(ShadowProcess.wasKilled(4343));

        // abortedRecently has to see the time that recordAbortTime has just written.
        UpdateReceiver.recordAbortTime(app());
        assertTrue(UpdateReceiver.abortedRecently(app()));
        // Writes a current LAST_UPDATE_KEY directly, so that the false result below can only come
        // from resetUpdateTime; commit writes synchronously before the check.
        app().getSharedPreferences(UpdateService.SETTINGS, 0).edit()
                .putLong(UpdateReceiver.LAST_UPDATE_KEY, System.currentTimeMillis()).commit();
        UpdateService.resetUpdateTime(app());
        assertFalse(UpdateReceiver.updatedRecently(app()));
    }
}
