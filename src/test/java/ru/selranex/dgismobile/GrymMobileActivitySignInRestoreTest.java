/*
 * Checks that a sign-in result arriving during onCreate, before any engine pointer is set, is held
 * and then reported to the engine exactly once as a Restore call. EarlyLogin is registered before
 * setup, so its onActivityCreated runs inside creation. It waits for the log line showing the
 * social network manager has started, asks for network 0, and answers the login activity with a
 * token, secret and email. Setting the pointer twice proves that the held result is replayed only
 * the first time.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivitySignInRestoreTest
{
    /** A VK login answered while the activity is created, before QtActivityLoader has loaded the engine. */
    private static class EarlyLogin implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle state)
        {
            try
            {
                // The manager is set up on onCreate's background thread.
                for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("2GIS").stream()
                        .noneMatch(l -> l.msg.contains("StartSocialNetwork")); i++)
                    Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            ((GrymMobileActivity) activity).showAuthentication(0);
            // Answers the exact login intent that showAuthentication started, with RESULT_OK and
            // three extras.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("access_token", "t").putExtra("secret", "s").putExtra("email", "e"));
        }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }

    @Test
    public void loginBeforeTheEngineIsReplayedOnce()
    {
        ActivityController<GrymMobileActivity> controller = Robolectric.buildActivity(GrymMobileActivity.class);
        controller.get().registerActivityLifecycleCallbacks(new EarlyLogin());
        GrymMobileActivity activity = controller.setup().get();
        activity.setActivityUtilPtr(1);
        activity.setActivityUtilPtr(1);
        // Restore carries network 0, the three extras, and empty strings for the two fields the
        // answer lacks.
        assertArrayEquals(new Object[][] { { "Restore", 0, "t", "s", "e", "", "" } }, GrymMobileActivitySignInTest.heard());
    }
}
