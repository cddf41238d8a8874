/*
 * Drives GrymMobileActivity with launcher intents and new intents, then checks which open command
 * each intent leaves and whether the engine is told about it. launch builds the activity and
 * drains the intents it started. deliver replays the pause, newIntent, resume cycle, and
 * engineTold reads the recorded externalOpenCommandReceived calls. The engine is only expected to
 * hear of open commands once setActivityUtilPtr has given a nonzero value, and engineGone sets it
 * back to zero after each test. For the shortlink test, a hosts file maps the shortlink host to
 * loopback and a local HttpServer answers with redirects.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import ru.selranex.qsdk.NotificationCreator;
import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivityIntentTest {
    static {
        // Shortlink hosts resolve to 127.0.0.1; set before this JVM's first lookup.
        try {
            File hosts = File.createTempFile("hosts", "");
            hosts.deleteOnExit();
            Files.writeString(hosts.toPath(), "127.0.0.1 go.2gis.com\n");
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        } catch (Exception e) {
            // Turning the failure into ExceptionInInitializerError stops the class from loading,
            // so no test runs with real name resolution in place.
            throw new ExceptionInInitializerError(e);
        }
    }

    private ActivityController<GrymMobileActivity> controller;
    private GrymMobileActivity activity;

    @Before
    public void setUp() {
        // Clears the recorded calls so counts such as engineTold().size() start from zero in every
        // test.
        Calls.reset();
    }

    @After
    public void engineGone() {
        // Each test assigns activity through launch before this runs, and a zero pointer leaves
        // the activity unlinked from any engine once the test ends.
        activity.setActivityUtilPtr(0);
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(GrymMobileActivity.class, intent).setup();
        activity = controller.get();
        // Pops every intent that setup started, so a later getNextStartedActivity returns only
        // what the test's own intents cause.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    /** Delivers an intent to the running singleTask activity, as the system does. */
    private void deliver(Intent intent) {
        // onNewIntent arrives while the activity is paused and is acted on at resume; idling the
        // main looper runs any work posted meanwhile before the asserts.
        controller.pause().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static List<Object[]> engineTold() {
        return Calls.of("GrymMobileActivity.externalOpenCommandReceived");
    }

    @Test
    public void deepLinkBecomesOpenCommand() {
        launch(view("dgis://2gis.ru/moscow/firm/1").putExtra(Intent.EXTRA_REFERRER, "com.android.chrome"));
        assertEquals("dgis://2gis.ru/moscow/firm/1", activity.getOpenCommand());
        assertEquals("com.android.chrome", activity.getOpenCommandReferrer());
        assertEquals("dgis://2gis.ru/moscow/firm/1", activity.getOriginalDeeplink());

        // Before the pointer is set, the first deep link is only stored; from here on each open
        // command reaches the engine with the pointer as its argument, which is 7L below.
        activity.setActivityUtilPtr(7);
        deliver(view("https://2gis.ru/moscow/firm/2"));
        // A pause and resume with no new intent must not tell the engine again, so the count stays
        // at one.
        controller.pause().resume();
        assertEquals(1, engineTold().size());
        assertArrayEquals(new Object[] {7L}, engineTold().get(0));
        assertEquals("https://2gis.ru/moscow/firm/2", activity.getOpenCommand());
    }

    @Test
    public void searchDownloadsLaunchAndOtherLinks() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity.setActivityUtilPtr(7);
        // A plain launcher start leaves an empty open command, not null.
        assertEquals("", activity.getOpenCommand());
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "coffee shop"));
        // The search query becomes a geo query with spaces encoded as plus signs, so coffee shop
        // turns into q=coffee+shop.
        assertEquals("geo:0,0?q=coffee+shop", activity.getOpenCommand());
        deliver(GrymMobileActivity.startAppIntent(activity).putExtra("ShowDownloads", true));
        assertEquals("dgisinternal:/downloads", activity.getOpenCommand());
        // Both the search and the downloads extra were passed to the engine, one call each.
        assertEquals(2, engineTold().size());

        // The notification action forwards its button extra to nativeNotificationButtonCallback
        // instead of producing an open command.
        deliver(new Intent("ru.selranex.dgismobile.UPDATE_NOTIFICATION")
                .putExtra(NotificationCreator.NOTIFICATION_BUTTON_CLICK, "pause"));
        assertArrayEquals(new Object[] {"pause"}, Calls.of("GrymMobileActivity.nativeNotificationButtonCallback").get(0));

        // Registers an app that handles https links. An unknown link is then started outside, the
        // open command becomes null, and the engine count stays at two.
        UriSmartOpenerTest.app("com.android.chrome", "https");
        deliver(view("https://example.com/page"));
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(activity.getOpenCommand());
        assertEquals(2, engineTold().size());
    }

    @Test
    public void shortlinkFollowsLocation() throws Exception {
        // Port 80 on loopback serves the http shortlink: /abc answers 302 with a Location header,
        // and any other path answers 404 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/abc");
            if (known)
                exchange.getResponseHeaders().add("Location", "https://2gis.ru/moscow/firm/3");
            exchange.sendResponseHeaders(known ? 302 : 404, -1);
            exchange.close();
        });
        server.start();
        try {
            // Confirms that the hosts file took effect before the test relies on it.
            assertTrue(InetAddress.getByName("go.2gis.com").isLoopbackAddress());
            // Runs AsyncTask work inline, so the redirect lookup has finished by the time deliver
            // returns.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            activity.setActivityUtilPtr(7);
            deliver(view("http://go.2gis.com/abc"));
            assertEquals("https://2gis.ru/moscow/firm/3", activity.getOpenCommand());
            assertEquals(1, engineTold().size());
            // No Location: the link itself is opened outside.
            deliver(view("http://go.2gis.com/gone"));
            assertEquals("http://go.2gis.com/gone", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // Stopping with zero delay frees port 80 even when an assertion has failed.
            server.stop(0);
        }
    }
}
