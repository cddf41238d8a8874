package ru.selranex.hms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.wearengine.p2p.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.dgismobile.KeepaliveService;
import ru.selranex.dgismobile.NavigationTestHost;
import standin.Calls;
import standin.HuaweiWatch;

@RunWith(RobolectricTestRunner.class)
public class HarmonyWatchHelperTest {
    private final NavigationTestHost host = new NavigationTestHost();

    private static void watchSends(String command) {
        HuaweiWatch.send("w1", "cmd", command.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> inbox() {
        List<String> messages = new ArrayList<>();
        for (Message m : HuaweiWatch.inbox("w1"))
            messages.add(m.getDescription() + " " + new String(m.getData(), StandardCharsets.UTF_8));
        return messages;
    }

    @Test
    public void companionGetsNotificationAndCommands() throws Exception {
        HuaweiWatch.reset();
        HuaweiWatch.install(2, 2);
        HuaweiWatch.bond("w1", "Watch", "GT");
        HuaweiWatch.grant(true, true);
        HuaweiWatch.companion(true, true);
        GrymMobileActivity activity = host.launch("com.huawei.health");
        activity.setActivityUtilPtr(7);
        activity.removeJavaSplash();
        host.engineCalled("GrymMobileActivity.nativeWatchConnectionUpdate", 7L, "Harmony OS", true, true);
        assertEquals(1, Calls.of("P2pClient.setPeerPkgName").size());
        assertEquals(1, Calls.of("P2pClient.setPeerFingerPrint").size());

        Map<String, String> map = NavigationTestHost.navigationExtras();
        map.put("LongText", "In 200 m");
        map.put("WearableTextNoCounters", "In 200 m");
        map.put("Color", "ff30b300");
        map.put("ImageKey", "res/icons/turn_left.png @ 2x");
        map.put("Button0Caption", "Mute the voice");
        map.put("Button0ShortCaption", "Mute");
        KeepaliveService.startForegroundService(host.app, map);
        host.deliverKeepalive();
        String json = inbox().get(0).substring("NOTIFICATION ".length());
        JSONObject sent = new JSONObject(json);
        assertEquals("NOTIFICATION", sent.getString("COMMAND"));
        assertEquals("turn_left", sent.getString("ImageKey"));
        for (String kept : new String[] {"Title", "LongText", "Button0ShortCaption", "Button0Id", "Button1Caption", "Button1Id"})
            assertEquals(map.get(kept), sent.getString(kept));
        assertEquals(8, sent.length());

        watchSends("TAP");
        assertEquals(GrymMobileActivity.class.getName(), host.nextActivity().getComponent().getClassName());
        watchSends("BUTTON1");
        host.engineCalled("GrymMobileActivity.nativeNotificationButtonCallback", "mute");
        watchSends("BUTTON2");
        assertEquals("open", host.nextActivity().getStringExtra("KeepaliveButtonCallback"));
        watchSends("REPEAT");
        watchSends("PING");
        watchSends("API_VERSION");
        activity.wearableBuzz();
        KeepaliveService.stopForegroundService(host.app);
        host.deliverKeepalive();
        watchSends("TAP");
        assertNull(host.nextActivity());
        assertEquals(Arrays.asList("NOTIFICATION " + json, "NOTIFICATION " + json, "PONG PONG",
                "API_VERSION API_VERSION=1", "BUZZ BUZZ", "NOTIFICATION {}"), inbox());

        HuaweiWatch.companion(true, false);
        activity.wearableBuzz();
        assertEquals(6, inbox().size());
    }
}
