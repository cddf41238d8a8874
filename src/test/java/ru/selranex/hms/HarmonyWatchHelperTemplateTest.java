/*
 * Drives the watch notification path from end to end. Two devices are bonded, the main activity is
 * launched, and navigation updates are sent through KeepaliveService. Once the engine is told of
 * the watch connection, and this build has no companion on the watch, each update goes to the
 * watch as template text. That text is made from the title and the body, with install advice
 * appended at the end. The test then checks where each watch button press is routed, that a repeat
 * replaces the notification, and how the text is built without a title.
 */
package ru.selranex.hms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.dgismobile.KeepaliveService;
import ru.selranex.dgismobile.NavigationTestHost;
import standin.HuaweiWatch;

@RunWith(RobolectricTestRunner.class)
public class HarmonyWatchHelperTemplateTest {
    /**
     * Appended after the body of every template text.
     */
    private static final String ADVICE = "\n\nInstall the companion app on your watch.";
    private final NavigationTestHost host = new NavigationTestHost();

    @Test
    public void templateNotificationWithoutCompanion() throws Exception {
        HuaweiWatch.reset();
        HuaweiWatch.install(2, 2);
        HuaweiWatch.bond("w1", "Watch", "GT");
        HuaweiWatch.bond("w2", "Band", "B6");
        HuaweiWatch.userAllows(true);
        // The watch holds the other build's companion; this build has none, so the template is shown.
        HuaweiWatch.companion("ru.selranex.harmonycompanion", true);
        GrymMobileActivity activity = host.launch("com.huawei.health");
        activity.setActivityUtilPtr(7);
        activity.removeJavaSplash();

        Map<String, String> map = NavigationTestHost.navigationExtras();
        map.put("WearableTitle", "Поворот налево через двести");
        // A 401-character body, so that truncation can be seen in the result.
        map.put("WearableText", String.join("", Collections.nCopies(401, "a")));
        KeepaliveService.startForegroundService(host.app, map);
        host.deliverKeepalive();
        host.engineCalled("GrymMobileActivity.nativeWatchConnectionUpdate", 7L, "Harmony OS", true, false);
        // Worked example: the body is cut to 397 characters plus "..." (400 in all). The title is
        // cut to its first 13 characters plus "...", and a newline separates the title from the
        // body.
        String text = String.join("", Collections.nCopies(397, "a")) + "..." + ADVICE;
        assertEquals(Collections.singletonList("Поворот налев...\n" + text), HuaweiWatch.notifications("w1"));

        // The routing of button indexes 2 to 4 at position 0: 2 reaches the engine's button
        // callback with "mute", 3 starts an activity whose KeepaliveButtonCallback extra is
        // "open", and 4 starts nothing.
        HuaweiWatch.press("w1", 0, 2);
        host.engineCalled("GrymMobileActivity.nativeNotificationButtonCallback", "mute");
        HuaweiWatch.press("w1", 0, 3);
        assertEquals("open", host.nextActivity().getStringExtra("KeepaliveButtonCallback"));
        HuaweiWatch.press("w1", 0, 4);
        assertNull(host.nextActivity());

        KeepaliveService.startForegroundService(host.app, map);
        // Sending the same map again leaves a single notification on w1, so an update replaces the
        // earlier one rather than adding a second.
        assertEquals(1, HuaweiWatch.notifications("w1").size());
        HuaweiWatch.setWorn("w2", true);
        // Without WearableTitle, AppName heads the text and WearableTextNoCounters is used as the
        // body; the result is expected on w2 once it is worn.
        map.remove("WearableTitle");
        map.put("AppName", "Maps");
        map.put("WearableTextNoCounters", "Turn left");
        KeepaliveService.startForegroundService(host.app, map);
        assertEquals(Arrays.asList("Maps\nTurn left" + ADVICE), HuaweiWatch.notifications("w2"));
    }
}
