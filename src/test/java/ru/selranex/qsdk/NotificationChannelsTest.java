/*
 * Checks that NotificationChannels.initialize registers eight channels in two groups, with the
 * name, importance and group expected for two of them. It also checks that showSettings opens the
 * system settings page for one channel. The channel ids come from NotificationIds.
 */
package ru.selranex.qsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {
    @Test
    public void initializeCreatesTheNamedChannelsAndShowSettingsOpensOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationChannels.initialize(activity.getApplicationContext());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Exact counts: adding or removing a channel or group in initialize changes these numbers.
        assertEquals(8, nm.getNotificationChannels().size());
        assertEquals(2, nm.getNotificationChannelGroups().size());
        assertEquals("Navigation alerts",
                nm.getNotificationChannel(NotificationIds.APP_BACKGROUND_NAVIGATION_POPUP_CHANNEL_ID).getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel(NotificationIds.APP_BACKGROUND_NAVIGATION_POPUP_CHANNEL_ID).getImportance());
        assertEquals(NotificationIds.PUSH_NOTIFICATION_GROUP_ID,
                nm.getNotificationChannel(NotificationIds.MESSENGER_NOTIFICATION_CHANNEL_ID).getGroup());

        // showSettings returns true and starts ACTION_CHANNEL_NOTIFICATION_SETTINGS, with the
        // channel id and the app package passed as the extras that settings screen reads.
        assertTrue(NotificationChannels.showSettings(activity, NotificationIds.MESSENGER_NOTIFICATION_CHANNEL_ID));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(NotificationIds.MESSENGER_NOTIFICATION_CHANNEL_ID, started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
