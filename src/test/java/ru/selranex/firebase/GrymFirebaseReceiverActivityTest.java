/*
 * Checks how the activity that handles push taps reacts to a push intent. It opens the push's
 * external URL once for each message id and starts nothing for a repeat of the same id. When the
 * push is forced to notify, it posts a notification instead of opening the URL. launch builds the
 * resolved activity through its whole lifecycle and reports whether it finished itself. The test
 * then reads the application's queue of started activities and its notification manager.
 */
package ru.selranex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrymFirebaseReceiverActivityTest {
    // The push service opens the activity that the push's click_action resolves to.
    private static boolean launch(Intent intent) throws Exception {
        // If the action has no matching activity in the manifest, resolveActivity gives null and
        // the next line throws a NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> target = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(target, intent).setup().get().isFinishing();
    }

    @Test
    public void opensShownPushOnceAndHonoursForcedNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent shown = new Intent("ru.selranex.firebase.GrymFirebaseReceiverActivity").setPackage(app.getPackageName())
                .putExtra("google.message_id", "1").putExtra("dgis_external_url", "dgis://open");
        assertTrue(launch(shown));
        // getNextStartedActivity removes the intent it returns from the queue, so the null checks
        // below see only activities started after this point.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("dgis://open", opened.getDataString());
        assertEquals(app.getPackageName(), opened.getPackage());

        // A copy with the same message id "1": the activity still finishes, but it starts nothing.
        assertTrue(launch(new Intent(shown)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A new message id "2" keeps the repeat check from hiding the result, and the force flag
        // turns the open into exactly one notification.
        launch(new Intent(shown).putExtra("google.message_id", "2").putExtra("dgis_force_notification", "yes"));
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
    }
}
