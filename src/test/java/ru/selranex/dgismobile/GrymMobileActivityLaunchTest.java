/*
 * Checks the first launcher start in a fresh process. The splash sits on top of the decor over an
 * active map surface, the GL detector activity is started for a result, and jobs are scheduled.
 * After the engine reports creation, a connectivity broadcast and the delayed start-up work reach
 * their targets, including notification channels. It reuses the static helpers of
 * GrymMobileActivityScreenTest.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.launch;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.idle;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.splash;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.splashColor;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.mapSurface;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import ru.selranex.gmbase.GrymGlDetectorActivity;
import standin.Calls;

/** The first launch in a fresh process (jobs and channels are set up once per process). */
@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivityLaunchTest
{
    @Test
    public void launchShowsSplashOverMapAndStartsItsParts()
    {
        GrymMobileActivity activity = launch().get();
        assertTrue(activity.getApplication() instanceof GrymMobileApplication);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The splash is the last child of the decor view, so it is drawn above the content and the
        // map.
        assertEquals(splash(activity), decor.getChildAt(decor.getChildCount() - 1));
        assertEquals(activity.getColor(R.color.white), splashColor(activity));
        assertTrue(mapSurface(activity).showsMap());

        // Only the queue of activities started for a result is read here; that is where the
        // detector is expected to go.
        ShadowActivity.IntentForResult detector = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, detector.requestCode);
        assertEquals(GrymGlDetectorActivity.class.getName(), detector.intent.getComponent().getClassName());
        assertFalse(activity.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        // Reports from the engine side that the native activity exists; the network and topic
        // counts below are taken after this call.
        GrymMobileActivity.androidGrymMobileActivityCppCreated();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advancing the main looper by 15 seconds lets the delayed start-up tasks run, which yield
        // one network-state check and two topic subscriptions.
        idle(Duration.ofSeconds(15));
        assertEquals(1, Calls.of("GrymMobileActivity.nativeCheckNetworkState").size());
        assertEquals(2, Calls.of("FirebaseMessaging.subscribeToTopic").size());
        assertFalse(activity.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
    }
}
