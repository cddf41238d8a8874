package ru.selranex.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.qsdk.Jurisdiction;
import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    /** Plays the engine: startStatistics on the running activity, then waits for the set-up thread. */
    public static GrymMobileActivity startStatistics(Consumer<GrymMobileActivity> beforeStart) throws InterruptedException {
        // setup() takes the activity through create, start and resume before Calls is reset, so
        // only calls made from here on are recorded.
        GrymMobileActivity activity = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        Calls.reset();
        beforeStart.accept(activity);
        activity.startStatistics("vendor-7", "device-1", "user-1", "4.2", "1234", "chan", "region");
        // The drain ends by switching AppsFlyer tracking on.
        for (int i = 0; i < 800 && Calls.of("AppsFlyerLib.stop").isEmpty(); i++) {
            // Up to 800 rounds of 25 ms, about 20 seconds. Each round idles the main looper so
            // that work posted back to the main thread runs. If stop never appears, the method
            // returns anyway and the assertions decide.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    public static Object[] last(String what) {
        List<Object[]> calls = Calls.of(what);
        // Throws IndexOutOfBoundsException when the name was never recorded, since size() - 1 is
        // then -1.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void startStatisticsStartsTheSdksAndDeliversEventsQueuedBeforeAndSentAfter() throws Exception {
        // The screen is sent before startStatistics, so it must be queued and then delivered
        // first, at index 0 of both logEvent and trackEvent.
        GrymMobileActivity a = startStatistics(activity -> AnalyticsTracker.sendScreen(activity, "QueuedScreen"));

        assertEquals(1, Calls.of("AppsFlyerLib.start").size());
        assertEquals("device-1", last("MyTrackerParams.setCustomUserId")[0]);
        assertEquals("device-1", last("FirebaseAnalytics.setUserId")[0]);
        assertEquals("user-1", last("FirebaseCrashlytics.setUserId")[0]);
        assertEquals("QueuedScreen", Calls.of("FirebaseAnalytics.logEvent").get(0)[0]);
        assertEquals("QueuedScreen", Calls.of("MyTracker.trackEvent").get(0)[0]);

        // Flag ALL reaches every tracker. The JSON extra {"k":"v"} becomes Bundle string k, and
        // the dimension carries vendor-7, the first startStatistics argument.
        AnalyticsTracker.sendEvent(a, "Cat", "Act", "Lbl", 5, "{\"k\":\"v\"}", AnalyticsTracker.TRACKER_FLAG_ALL);
        AnalyticsTracker.sendTiming(a, "Cat", "Load", "Lbl", 9, 0);
        AnalyticsTracker.sendRegionOpen(a, "msk", "Moscow", "2024-05");
        AnalyticsTracker.sendRegionDownloadFinished(a, "Moscow", "{}");
        AnalyticsTracker.sendUserSearched(a, "cafe", true);
        // Runs any work these calls posted to the main looper before the records are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Index 1, because index 0 is the queued screen. Argument 1 of logEvent is the parameter
        // Bundle.
        Bundle b = (Bundle) Calls.of("FirebaseAnalytics.logEvent").get(1)[1];
        assertEquals("Cat/Act/Lbl/5/vendor-7/v", b.getString("item_category") + "/" + b.getString("item_name") + "/"
                + b.getString("item_id") + "/" + b.getLong("value") + "/" + b.getString("dimension") + "/" + b.getString("k"));
        List<Object[]> tracked = Calls.of("MyTracker.trackEvent");
        assertEquals("Act", tracked.get(1)[0]);
        // MyTracker receives the value as a string, so 5 becomes "5".
        assertEquals("5", ((Map<?, ?>) tracked.get(1)[1]).get("value"));
        // A timing without the Firebase flag reaches MyTracker only.
        assertEquals("Load", tracked.get(2)[0]);
        assertTrue(Calls.of("FirebaseAnalytics.logEvent").stream().noneMatch(c -> "Load".equals(c[0])));
        assertEquals("msk", AnalyticsTracker.getLastSentOpenRegion(a));
        List<Object[]> af = Calls.of("AppsFlyerLib.logEvent");
        // For AppsFlyer logEvent, argument 1 is the event name and argument 2 is the value map.
        assertEquals("dgs_regionOpen", af.get(0)[1]);
        assertEquals("Moscow", ((Map<?, ?>) af.get(0)[2]).get("dgs_regionName"));
        assertEquals("RegionDownloadFinished", af.get(1)[1]);
        assertEquals("UserSearched", af.get(2)[1]);
        assertEquals("UserSearched", last("MyTracker.trackEvent")[0]);

        // Where the jurisdiction anonymizes, no user properties follow ten seconds after a start.
        Jurisdiction.setJurisdiction(a, true);
        try {
            a.startStatistics("vendor-7", "device-1", "user-1", "anon-build", "1234", "chan", "region");
            // 11.5 seconds covers the ten-second delay with margin. The build name anon-build
            // marks properties from this start, so properties from the earlier start are not
            // mistaken for them.
            Thread.sleep(11500);
            assertTrue(Calls.of("FirebaseAnalytics.setUserProperty").stream().noneMatch(c -> "anon-build".equals(c[1])));
        } finally {
            // Done in finally so that a failed assertion does not leave anonymizing switched on
            // for the activity.
            Jurisdiction.setJurisdiction(a, false);
        }
    }
}
