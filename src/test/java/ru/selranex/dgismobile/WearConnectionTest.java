/*
 * Runs GrymMobileActivity with a watch node named "watch" through GmsWatch and checks both
 * directions. It checks the messages sent to the watch, and how watch messages reach the activity
 * or the engine. The test follows one session in order: the navigation notification is mirrored,
 * taps and buttons come back, the map request, image, azimuth and cancel go back and forth, and
 * then buzz and stop. Sending is asynchronous, so checkpoints wait on the inbox size through
 * host.await. The final list fixes the content and the order of all nine messages.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.wearable.MessageEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.GmsWatch;

@RunWith(RobolectricTestRunner.class)
public class WearConnectionTest {
    /**
     * Passed to GmsWatch.connect as the capability of the connected watch node.
     */
    private static final String COMPANION = "verify_remote_urbi_wear_app";
    private final NavigationTestHost host = new NavigationTestHost();

    private static void watchSends(String path, String data) {
        GmsWatch.send("watch", path, data.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> inbox() {
        List<String> paths = new ArrayList<>();
        for (MessageEvent event : GmsWatch.inbox("watch"))
            paths.add(event.getPath() + " " + new String(event.getData(), StandardCharsets.UTF_8));
        return paths;
    }

    @Test
    public void companionMirrorsNotificationAndAnswersWatch() throws Exception {
        // Clears the nodes and messages left by any earlier test.
        GmsWatch.reset();
        GmsWatch.connect("watch", true, COMPANION);
        // The activity is launched with the Play services package; the test without it has the
        // engine hear false for both flags.
        GrymMobileActivity activity = host.launch("com.google.android.gms");
        // 42 is the pointer the engine callback below must receive as its first argument.
        activity.setActivityUtilPtr(42);
        activity.removeJavaSplash();
        host.engineCalled("GrymMobileActivity.nativeWatchConnectionUpdate", 42L, "Wear OS", true, true);

        Map<String, String> map = NavigationTestHost.navigationExtras();
        activity.startForegroundService(map);
        host.deliverKeepalive();
        host.await(() -> inbox().size() == 1);
        // Splits at the first space only, because the JSON body contains spaces, for example in
        // "Turn left".
        String[] start = inbox().get(0).split(" ", 2);
        assertEquals("/notification/start-activity", start[0]);
        JSONObject json = new JSONObject(start[1]);
        assertEquals("NOTIFICATION", json.getString("COMMAND"));
        assertEquals("true", json.getString("StartForegroundNotification"));
        assertEquals("Turn left", json.getString("Title"));
        assertEquals(map.size() + 2, json.length()); // every extra, as text, and COMMAND

        map.put("WearableText", "Turn right");
        activity.startForegroundService(map);
        activity.startForegroundService(map); // unchanged: not sent again
        watchSends("/notification/tap", "");
        // A tap on the watch brings GrymMobileActivity to the front.
        assertEquals(GrymMobileActivity.class.getName(), host.nextActivity().getComponent().getClassName());
        watchSends("/notification/button/1", "");
        // Button 1 reaches the engine as "mute", while button 2 starts the activity with
        // KeepaliveButtonCallback set to open.
        host.engineCalled("GrymMobileActivity.nativeNotificationButtonCallback", "mute");
        watchSends("/notification/button/2", "");
        assertEquals("open", host.nextActivity().getStringExtra("KeepaliveButtonCallback"));
        // The repeat request re-sends the last maneuver, which is why the final list holds the
        // same maneuver twice; ping is answered with pong and the version request with api_version
        // 3.
        watchSends("/notification/repeat", "");
        watchSends("/util/ping", "");
        watchSends("/notification/api_version_request", "");

        // The map requests below are handled only while the native part is marked as working.
        WearConnection.setNativePartWorking(true);
        watchSends("/map/get", "{\"width\":200,\"height\":200,\"dpi\":160}");
        host.engineCalled("WearConnection.nativeMapEnabledChanged");
        // getMapOtions returns the JSON text the watch sent, unchanged.
        assertEquals("{\"width\":200,\"height\":200,\"dpi\":160}", WearConnection.getMapOtions());
        // The image goes out as /map/put with the azimuth in the query: 45f becomes azimuth=45.0.
        WearConnection.setMapImage(activity, "png".getBytes(StandardCharsets.UTF_8), 45f);
        // Six messages by now: start, two maneuvers, pong, api_version and the map image.
        host.await(() -> inbox().size() == 6);
        watchSends("/map/set_azimuth", "12.5");
        host.engineCalled("WearConnection.nativeSetWatchAzimuth", 12.5f);
        watchSends("/map/cancel", "");
        // A cancel from the watch turns the map off.
        assertFalse(WearConnection.isMapEnabled());
        activity.wearableBuzz();
        // Stopping the foreground service and then the keepalive each send stop-activity, which
        // gives messages eight and nine.
        activity.stopForegroundService();
        host.deliverKeepalive();
        host.await(() -> inbox().size() == 9);
        // The maneuver body is taken from the second message so its JSON can be checked; the final
        // list requires both maneuver messages to carry this same body.
        String update = inbox().get(1).substring("/notification/maneuver ".length());
        assertEquals("Turn right", new JSONObject(update).getString("WearableText"));
        assertEquals(Arrays.asList("/notification/start-activity " + start[1],
                "/notification/maneuver " + update, "/notification/maneuver " + update, "/util/pong ",
                "/notification/api_version 3", "/map/put?azimuth=45.0 png", "/notification/buzz ",
                "/notification/stop-activity ", "/notification/stop-activity "), inbox());
    }
}
