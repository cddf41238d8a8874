/*
 * Drives the navigation notification through its whole life. The activity asks for a
 * KeepaliveService start, NavigationTestHost delivers that start, and the service posts
 * notification 13 plus a wearable copy as 14. The test then presses both buttons and the body,
 * stops the service, and restarts it after destroy. The watch must be found before the first
 * start, or no wearable copy appears.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.selranex.qsdk.BitmapCache;
import standin.GmsWatch;

@RunWith(RobolectricTestRunner.class)
public class KeepaliveServiceTest {
    /**
     * Holds the one KeepaliveService controller across all deliveries in the test.
     */
    private final NavigationTestHost host = new NavigationTestHost();

    @Test
    public void navigationNotificationWithButtonsAndWearableCopy() throws Exception {
        // A connected watch and an installed Play services package are both needed for the
        // wearable copy; node discovery is awaited up to 5 s so the service knows the watch
        // exists.
        GmsWatch.reset();
        GmsWatch.connect("watch", true);
        GrymMobileActivity activity = host.launch("com.google.android.gms");
        CountDownLatch found = new CountDownLatch(1);
        WearConnection.instance(host.app).findNodes(found::countDown);
        assertTrue(found.await(5, TimeUnit.SECONDS));

        // The image cached under this key becomes the large icon through the ImageKey extra.
        BitmapCache.put("turn.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Map<String, String> map = NavigationTestHost.navigationExtras();
        map.put("LongText", "In 200 m");
        map.put("Visibility", "maximum");
        map.put("Popup", "yes");
        // The colour is an ARGB hex string without a prefix: ff30b300 becomes 0xff30b300.
        map.put("Color", "ff30b300");
        map.put("ImageKey", "turn.png");
        // This only queues a service start; the service builds nothing until deliverKeepalive runs
        // that start.
        activity.startForegroundService(map);
        host.deliverKeepalive();

        ShadowNotificationManager nm = shadowOf(host.app.getSystemService(NotificationManager.class));
        Notification n = nm.getNotification(13);
        assertEquals("Turn left", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("In 200 m", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        assertEquals(0xff30b300, n.color);
        // Popup yes picks the popup channel, and Visibility maximum gives VISIBILITY_PUBLIC.
        assertEquals("appBackgroundNavigationChannelPopup", n.getChannelId());
        assertNotNull(n.getLargeIcon());
        assertEquals(2, n.actions.length);
        assertEquals("Open", n.actions[1].title.toString());
        assertEquals("appBackgroundNavigationChannelWearable", nm.getNotification(14).getChannelId());

        // Button 0 has no Foreground flag, so its press goes to the engine in the background with
        // its id "mute".
        n.actions[0].actionIntent.send();
        host.engineCalled("GrymMobileActivity.nativeNotificationButtonCallback", "mute");
        // Button 1 is marked Foreground, so it opens the activity with its id in the
        // KeepaliveButtonCallback extra.
        n.actions[1].actionIntent.send();
        Intent opened = host.nextActivity();
        assertEquals(GrymMobileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("open", opened.getStringExtra("KeepaliveButtonCallback"));
        n.contentIntent.send();
        assertEquals(GrymMobileActivity.class.getName(), host.nextActivity().getComponent().getClassName());

        activity.stopForegroundService();
        host.deliverKeepalive();
        // Stopping removes the wearable copy along with the main notification.
        assertNull(nm.getNotification(13));
        assertNull(nm.getNotification(14));

        // A destroyed service takes no foreground start itself: the next one starts the service.
        activity.startForegroundService(map);
        host.deliverKeepalive();
        host.keepalive.destroy();
        // Drains every queued service start so that the next assertion sees only the start made
        // after destroy.
        while (shadowOf(host.app).getNextStartedService() != null) { }
        activity.startForegroundService(map);
        assertEquals(KeepaliveService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }
}
