/*
 * Builds notifications from a map of strings with NotificationCreator.create and checks how each
 * key shapes the result. The keys set the channel, the ongoing flag, the ARGB colour, the large
 * icon taken from BitmapCache, the content intent and the buttons. The two lambdas make the open
 * and button intents from a foreground flag, and the last argument selects the wearable variant.
 */
package ru.selranex.qsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import ru.selranex.urbi.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationCreatorTest {
    @Test
    public void createBuildsTheNotificationWithChannelImageButtonsAndColour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stored under "arrow" so that ImageKey resolves to a bitmap; a 4x4 bitmap is enough.
        BitmapCache.put("arrow", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Map<String, String> data = new HashMap<>();
        data.put("Title", "Turn left");
        data.put("Visibility", "maximum");
        data.put("Popup", "yes");
        data.put("Color", "ff112233");
        data.put("ImageKey", "arrow");
        data.put("Button0Caption", "Stop");
        data.put("Button0Id", "stop");
        data.put("Button0Foreground", "1");
        // Button2 without a Button1: only one action results, so buttons after the first missing
        // index are not read.
        data.put("Button2Caption", "Unreached");
        data.put("Button2Id", "unreached");

        Notification n = NotificationCreator.create(app, data,
                foreground -> new Intent("test.OPEN"), foreground -> new Intent("test.BUTTON"), false);
        assertEquals(NotificationIds.APP_BACKGROUND_NAVIGATION_POPUP_CHANNEL_ID, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // "ff112233" is read as hex ARGB with no leading '#', giving the int 0xff112233.
        assertEquals(0xff112233, n.color);
        assertNotNull(n.getLargeIcon());
        // The content intent's saved intent carries the app's package, so create sets the package
        // on the intent.
        assertEquals(app.getPackageName(), shadowOf(n.contentIntent).getSavedIntent().getPackage());
        assertEquals(1, n.actions.length);
        // Button0Foreground "1" makes the action an activity PendingIntent, whose
        // NOTIFICATION_BUTTON_CLICK extra holds Button0Id.
        assertTrue(shadowOf(n.actions[0].actionIntent).isActivityIntent());
        assertEquals("stop", shadowOf(n.actions[0].actionIntent).getSavedIntent()
                .getStringExtra(NotificationCreator.NOTIFICATION_BUTTON_CLICK));

        // "#112233" gives the default notification colour instead, and the wearable variant has no
        // ongoing flag. A null open factory leaves contentIntent null.
        data.put("Color", "#112233");
        Notification wearable = NotificationCreator.create(app, data, null, foreground -> new Intent("test.BUTTON"), true);
        assertEquals(NotificationIds.APP_BACKGROUND_NAVIGATION_WEARABLE_CHANNEL_ID, wearable.getChannelId());
        assertEquals(0, wearable.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(app.getColor(R.color.notification_color), wearable.color);
        assertNull(wearable.contentIntent);
    }
}
