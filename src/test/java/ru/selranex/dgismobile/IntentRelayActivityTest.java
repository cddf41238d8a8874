/*
 * Follows a push from arrival to the engine. The messaging service posts notification 17, its tap
 * starts IntentRelayActivity, and the relay opens the URL inside this package. The relay also
 * marks the tag as tapped, and the main activity then hands the push data out exactly once.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.selranex.firebase.GrymFirebaseMessagingService;
import ru.selranex.firebase.GrymPushNotification;

@RunWith(RobolectricTestRunner.class)
public class IntentRelayActivityTest {
    @Test
    public void notificationTapOpensAppWithPushDataForEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extras imitate a data message: the dgis_ keys carry the URL and tag, and
        // gcm.notification.title becomes the title found later in the push data.
        Robolectric.buildService(GrymFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("dgis_external_url", "dgis://open/firm/1").putExtra("dgis_push_tag", "t2")
                .putExtra("gcm.notification.title", "Sale")).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(17).contentIntent.send();

        Intent relay = shadowOf(app).getNextStartedActivity();
        // The relay finishes during create, after it has started the real target.
        assertTrue(Robolectric.buildActivity(IntentRelayActivity.class, relay).create().get().isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("dgis://open/firm/1", opened.getDataString());
        // The opened intent is bound to this package, so the URL cannot be taken by another app.
        assertEquals(app.getPackageName(), opened.getPackage());
        // The tapped tag is saved under the prefix, which is what suppresses later pushes with the
        // same tag.
        assertTrue(app.getSharedPreferences(GrymPushNotification.SETTINGS, 0)
                .getBoolean(GrymPushNotification.SETTINGS_TAG_PREFIX + "t2", false));

        GrymMobileActivity activity = Robolectric.buildActivity(GrymMobileActivity.class, opened).create().get();
        JSONObject data = new JSONObject(activity.getPushJournalData());
        assertEquals("Sale", data.getString("title"));
        assertEquals("t2", data.getString("tag"));
        // The second read returns null: the activity clears the data once it has been read, so the
        // engine gets it only once.
        assertNull(activity.getPushJournalData());
    }
}
