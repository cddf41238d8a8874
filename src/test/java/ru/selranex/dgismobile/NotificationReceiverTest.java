/*
 * Tests NotificationReceiver, which handles taps on push notifications below API 31. A tap opens
 * the URL in this app, hands its push data on once, journals a click, and marks the tag so later
 * pushes with it are not shown. With OpenExternally the URL instead goes to whatever app resolves
 * it.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.selranex.firebase.GrymFirebaseMessagingService;
import ru.selranex.statistic.PushJournal;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    /** The tap broadcast that GrymPushNotification builds below API 31. */
    private static Intent tap(Application app, String url, String tag, String data) {
        // The broadcast is built by hand with the receiver's extra keys, just as a notification's
        // tap intent would carry them.
        return new Intent("ru.selranex.dgismobile.EXTERNAL_URL").setClass(app, NotificationReceiver.class)
                .putExtra("ExternalUrl", url).putExtra("PushJournalData", data).putExtra("ExternalUrlPushTag", tag);
    }

    @Test
    public void tapOpensUrlMarksTagJournalsAndHandsDataOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The campaign "c1" given here is what the journal's click session reports as
        // notificationCampaign.
        String data = PushJournal.serializeData("t1", "c1", "Sale", "", "dgis://open", null);
        app.sendBroadcast(tap(app, "dgis://open", "t1", data).setPackage(app.getPackageName()));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("dgis://open", opened.getDataString());
        assertEquals(app.getPackageName(), opened.getPackage());
        assertEquals(data, NotificationReceiver.getPushData());
        // Reading the data clears it, so the second read is null.
        assertNull(NotificationReceiver.getPushData());
        // The first journal session is the click this tap recorded.
        JSONObject session = new JSONObject(PushJournal.processLogs(app)).getJSONArray("sessions").getJSONObject(0);
        assertEquals(PushJournal.PUSH_CLICKED, session.getInt("type"));
        assertEquals("c1", session.getString("notificationCampaign"));

        // A later push with the tapped tag is not shown.
        Robolectric.buildService(GrymFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("dgis_external_url", "dgis://open").putExtra("dgis_push_tag", "t1"))
                .create().startCommand(0, 1);
        // The tag t1 was marked by the tap, so the messaging service shows nothing for this push.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size());

        // OpenExternally: the URL goes to another app.
        Uri web = Uri.parse("https://example.com/a");
        // A browser is registered as the handler of ACTION_VIEW for the web URL, so an external
        // app exists to take the intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // The tag is empty here, and the same journal data is reused.
        app.sendBroadcast(tap(app, web.toString(), "", data).putExtra("OpenExternally", true));
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(web, opened.getData());
        // No package is set, so any app that resolves the URL can open it.
        assertNull(opened.getPackage());
    }
}
