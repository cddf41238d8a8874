/*
 * Delivers push messages to GrymFirebaseMessagingService as the push service does and checks what
 * follows: notifications, started activities, the push journal and token handling. push() builds a
 * RECEIVE intent with a new google.message_id and runs the service once; shown() reads a posted
 * notification by id. General pushes all use id 17, so each one replaces the last, while messenger
 * links use id 18. setUp resets Calls, so the indexes read in the token test count only calls made
 * in that test.
 */
package ru.selranex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.dgismobile.IntentRelayActivity;
import ru.selranex.statistic.AnalyticsTracker;
import ru.selranex.statistic.PushJournal;
import ru.selranex.urbi.R;
import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class GrymFirebaseMessagingServiceTest {
    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private int messageId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        Calls.reset();
    }

    /** Delivers a push as the push service does: the RECEIVE intent with the message extras. */
    private void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m" + (++messageId));
        // Extras come as key and value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(GrymFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private Notification shown(int id) {
        return notifications.getNotification(id);
    }

    @Test
    public void urlPushShowsNotificationAndIsJournalled() throws Exception {
        push("gcm.notification.title", "Sale", "gcm.notification.body", "Today only",
                "dgis_external_url", "dgis://open", "dgis_push_tag", "t1");

        Notification n = shown(17);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("pushNotificationsChannel", n.getChannelId());
        assertEquals(R.drawable.icon_notification, n.getSmallIcon().getResId());
        assertEquals(app.getResources().getColor(R.color.notification_color), n.color);
        // The tap intent opens IntentRelayActivity and carries the URL and the push tag.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(IntentRelayActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("dgis://open", tap.getStringExtra("ExternalUrl"));
        assertEquals("t1", tap.getStringExtra("ExternalUrlPushTag"));

        // The journal records the push as PUSH_RECEIVED, with its title and tag.
        JSONObject session = new JSONObject(PushJournal.processLogs(app)).getJSONArray("sessions").getJSONObject(0);
        assertEquals(PushJournal.PUSH_RECEIVED, session.getInt("type"));
        assertEquals("Sale", session.getString("title"));
        assertEquals("t1", session.getString("tag"));
    }

    @Test
    public void titleBodyFallbacksAndRegionFilter() {
        // Without gcm title and body, the dgis_external_url_title and
        // dgis_external_url_description fields are used; an empty URL still yields a notification
        // whose ExternalUrl is "dgis:".
        push("dgis_external_url", "", "dgis_external_url_title", "T", "dgis_external_url_description", "D");
        assertEquals("T", shown(17).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("D", shown(17).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("dgis:", shadowOf(shown(17).contentIntent).getSavedIntent().getStringExtra("ExternalUrl"));

        push("dgis_external_url", "dgis://x", "dgis_beta_promo_description", "Beta");
        // The beta promo description becomes the title when no other title is given.
        assertEquals("Beta", shown(17).extras.getString(Notification.EXTRA_TITLE));
        push("dgis_external_url", "dgis://x");
        // With no title fields at all, the title falls back to the app name and there is no text.
        assertEquals(app.getString(R.string.app_name_dgismobile), shown(17).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shown(17).extras.getString(Notification.EXTRA_TEXT));

        // Clears earlier notifications so the null checks below reflect only the filtered pushes.
        manager.cancelAll();
        // dgis_filter_regions is a comma-separated list with spaces. The push is shown only when
        // the last opened region code is in the list: with no region it is hidden, with omsk
        // hidden, with msk shown.
        push("dgis_external_url", "dgis://x", "dgis_filter_regions", "nsk, msk");
        assertNull(shown(17)); // no region known yet
        AnalyticsTracker.sendRegionOpen(app, "omsk", "Omsk", "");
        push("dgis_external_url", "dgis://x", "dgis_filter_regions", "nsk, msk");
        assertNull(shown(17));
        AnalyticsTracker.sendRegionOpen(app, "msk", "Moscow", "");
        push("dgis_external_url", "dgis://x", "dgis_filter_regions", "nsk, msk");
        assertTrue(shown(17) != null);
    }

    @Test
    public void messengerPushKeepsItsOwnNotification() {
        push("dgis_external_url", "dgis://open", "title", "General");
        // The messenger chat link gets its own id 18 and channel, so it does not replace the
        // general notification under id 17.
        push("dgis_external_url", "https://2gis.ru/messenger/chats/1", "title", "Message");

        assertEquals("General", shown(17).extras.getString(Notification.EXTRA_TITLE));
        Notification messenger = shown(18);
        assertEquals("Message", messenger.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("messengerNotificationsChannel", messenger.getChannelId());
        assertEquals(1, messenger.number);
    }

    @Test
    public void genericDialAndUninstallPushes() {
        // A push with only a body falls back to ExternalUrl "selranex:".
        push("gcm.notification.body", "Hello");
        assertEquals("Hello", shown(17).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("selranex:", shadowOf(shown(17).contentIntent).getSavedIntent().getStringExtra("ExternalUrl"));

        manager.cancelAll();
        // pushdial starts a VIEW of tel: plus the number, and no notification is posted.
        push("pushdial", "5551234");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // The two uninstall-tracking keys post no notification and start no activity.
        push("dgis_uninstall_tracking", "1");
        push("af-uinstall-tracking", "1");
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tokenReachesTheEngineAndIsRefreshed() {
        // The result is read without waiting, so the token task must already be complete here.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Robolectric.buildService(GrymFirebaseMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))
                .create().startCommand(0, 1);
        // The new token reaches storage only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, GrymMobileActivity.getCurrentPushToken(app).token);
        assertEquals(424, app.getSharedPreferences("GrymFirebaseMessagingService", 0).getInt("PreviousFcmAppVersion", 0));

        // Stored under version code 424: older than 500, not older than 238.
        assertTrue(!GrymFirebaseMessagingService.refreshTokenIfVersionOlderThan(app, 238));
        // This call returns true and asks for a new token; updateTokenForSenders then stores it
        // once the looper has run.
        assertTrue(GrymFirebaseMessagingService.refreshTokenIfVersionOlderThan(app, 232000500));
        shadowOf(Looper.getMainLooper()).idle();
        GrymFirebaseMessagingService.updateTokenForSenders(app);
        shadowOf(Looper.getMainLooper()).idle();
        String fresh = GrymMobileActivity.getCurrentPushToken(app).token;
        // The stored token must differ from the first one and match the token FirebaseMessaging
        // holds now.
        assertNotEquals(token, fresh);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), fresh);

        // Topics are subscribed in the order general, then android_level_1.
        GrymFirebaseMessagingService.subscribeToTopics();
        assertEquals("general", Calls.of("FirebaseMessaging.subscribeToTopic").get(0)[0]);
        assertEquals("android_level_1", Calls.of("FirebaseMessaging.subscribeToTopic").get(1)[0]);
    }
}
