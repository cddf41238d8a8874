/*
 * Tests UpdateNotification, which drives the foreground ApplicationUpdateService and its
 * notification 19. Creating one queues the service start, and setProgress updates the progress,
 * title and text. The cancel action stops further updates, and the body tap opens the downloads
 * screen. finish stops the service and removes the notification.
 * cleanupAndDisableUpdateNotifications removes what is shown and keeps a later finish from posting
 * anything.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.dgismobile.UpdaterHost.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationTest {
    private static void idle() {
        // Runs posted work so that each notification update is applied before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void engineNotificationShowsProgressAndItsCancelAndTapReachTheEngine() throws Exception {
        ActivityController<GrymMobileActivity> activity = Robolectric.buildActivity(GrymMobileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        started(Void.class); // what the activity started
        ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));

        // Creating the notification queues the ApplicationUpdateService start that is delivered by
        // hand below; idle must run first, or that start is not queued yet.
        UpdateNotification notification = new UpdateNotification(app(), 42L, "Maps", "Cancel", false);
        idle();
        ApplicationUpdateService service = Robolectric.buildService(ApplicationUpdateService.class,
                started(ApplicationUpdateService.class)).create().startCommand(0, 1).get();
        ShadowService foreground = shadowOf(service);
        assertEquals(19, foreground.getLastForegroundNotificationId());
        notification.setProgress(app(), 40, "Moscow", "40%");
        idle();
        Notification shown = notifications.getNotification(19);
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Moscow", shown.extras.getString(Notification.EXTRA_TITLE));

        // After cancel, later progress no longer reaches the notification, so it stays at 40.
        shown.actions[0].actionIntent.send();
        idle();
        notification.setProgress(app(), 60, "Moscow", "60%");
        idle();
        assertEquals(40, notifications.getNotification(19).extras.getInt(Notification.EXTRA_PROGRESS));

        // The saved tap intent arrives as a new intent, and the activity turns it into the
        // downloads open command.
        activity.pause().newIntent(shadowOf(shown.contentIntent).getSavedIntent()).resume();
        assertEquals("dgisinternal:/downloads", activity.get().getOpenCommand());
        // The updater asks the app to update itself.
        activity.get().setActivityUtilPtr(5L);
        app().sendBroadcast(new Intent("ru.selranex.dgismobile.AUTOUPDATE_REQUEST").setPackage(app().getPackageName())
                .putExtra("UpdateNotificationCommand", "autoUpdate"));
        idle();
        // Every error from the notification's log tag, and every failed sendStartAutoUpdate
        // message, fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) { // no engine call failed
            assertFalse(item.msg, item.type >= Log.ERROR
                    && (item.tag.equals("Grym/UpdateNotification") || item.msg.startsWith("sendStartAutoUpdate")));
        }

        notification.finish(app());
        idle();
        assertTrue(foreground.isForegroundStopped());
        // finish stops both the foreground state and the service itself.
        assertTrue(foreground.isStoppedBySelf());
        assertNull(notifications.getNotification(19));

        // The update service disables notifications during its update: finish shows nothing again.
        UpdateNotification next = new UpdateNotification(app(), 43L, "Maps", "Cancel", true);
        next.setProgress(app(), 10, "Moscow", "10%");
        idle();
        assertNotNull(notifications.getNotification(19));
        UpdateNotification.cleanupAndDisableUpdateNotifications(app());
        idle();
        assertNull(notifications.getNotification(19));
        next.finish(app());
        idle();
        assertNull(notifications.getNotification(19));
    }
}
