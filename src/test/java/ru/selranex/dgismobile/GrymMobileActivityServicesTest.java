/*
 * Checks the activity's calls into platform and library services: memory load text, push
 * availability and token, the review flow, battery optimization settings and wearable messages.
 * setUp installs a package with the Play services name so that push counts as available. It also
 * links a nonzero engine pointer and drains the activities started at launch. call invokes private
 * no-argument methods by reflection. Wearable work runs in order on a single worker, so
 * waitForWatchWorker queues a node lookup and waits for it to finish, which means earlier sends
 * are done.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.google.android.gms.wearable.MessageEvent;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Calls;
import standin.GmsWatch;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivityServicesTest
{
    private GrymMobileActivity activity;
    private ShadowApplication app;

    @Before
    public void setUp()
    {
        Calls.reset();
        // Resets the recorded watch nodes and messages so inbox reads only this test's traffic.
        GmsWatch.reset();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        activity = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        activity.setActivityUtilPtr(1);
        app = shadowOf(activity.getApplication());
        // Drains the application's queue, where settings screens and other started activities are
        // later read.
        while (app.getNextStartedActivity() != null) { }
    }

    private void call(String method) throws Exception
    {
        java.lang.reflect.Method m = GrymMobileActivity.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(activity);
    }

    @Test
    public void loadPushAvailabilityAndTokenAnswerEngine()
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        memory.totalMem = 4096L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The text starts with raw byte counts: 512 MiB is 536870912 and 4096 MiB is 4294967296.
        assertTrue(activity.getDeviceLoadInformation().startsWith("availMem=536870912 totalMem=4294967296"));
        assertEquals(1, activity.getPushAvailability());

        // The token is fetched 15 s after the engine links, and the engine is told.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        GrymMobileActivity.TokenInfo token = GrymMobileActivity.getCurrentPushToken(activity);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token.token);
        assertEquals("fcm", token.transport);
        assertEquals(1, Calls.of("GrymMobileActivity.nativePushTokenUpdated").size());

        // Resetting makes the messaging library hand out a different token.
        activity.resetPushToken();
        assertNotEquals(token.token, FirebaseMessaging.getInstance().getToken().getResult());
    }

    @Test
    public void reviewBatteryAndBuzzReachTheirHosts() throws Exception
    {
        call("requestReviewFlow");
        // The review flow is launched with the activity itself as its host.
        assertSame(activity, Calls.of("ReviewManager.launchReviewFlow").get(0)[0]);

        call("requestDisableBatteryOptimization");
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Registers a connected node. The worker must discover it before the buzz can be sent,
        // which is why it waits once before buzzing and once after.
        GmsWatch.connect("watch", true, "verify_remote_urbi_wear_app");
        waitForWatchWorker();
        activity.wearableBuzz();
        waitForWatchWorker();
        MessageEvent buzz = GmsWatch.inbox("watch").get(0);
        assertEquals("/notification/buzz", buzz.getPath());
    }

    @Test
    public void batteryOptimizationOpensHuaweiScreenFirst() throws Exception
    {
        ComponentName huawei = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        // Once the vendor startup screen resolves, it is the only activity started, and the
        // generic settings screen does not follow.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(huawei);

        call("requestDisableBatteryOptimization");
        assertEquals(huawei, app.getNextStartedActivity().getComponent());
        assertEquals(null, app.getNextStartedActivity());
    }

    /** Node discovery and sends run in order on WearConnection's single worker. */
    private void waitForWatchWorker() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        WearConnection.instance(activity).findNodes(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
