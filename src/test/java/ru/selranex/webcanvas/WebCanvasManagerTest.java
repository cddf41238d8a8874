/*
 * Opens a web canvas the way the engine would and drives it from both sides. The page's Bridge
 * object receives emit and updateData calls, and the back key goes through the activity. Messages
 * from the page reach the engine as recorded WebCanvasManager calls carrying canvas id 5. Calls
 * into the page show up as the shadow WebView's evaluated JavaScript. A canvas counts as closed
 * once its view is gone and webCanvasClosed has been recorded exactly once.
 */
package ru.selranex.webcanvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.dgismobile.R;
import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class WebCanvasManagerTest {
    private static final String PAGE = "https://miniapp.example.com/app";
    private GrymMobileActivity activity;
    private WebView page;

    @Before
    public void setUp() {
        Calls.reset();
        activity = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        // Drains the activities the launch started, so later getNextStartedActivity calls see only
        // the ones the canvas starts.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    /** Opens the canvas as the engine does; returns the page's "Bridge". */
    private WebCanvasManager open() {
        // The id 5 given here returns as the first argument, 5L, of every engine call checked
        // below.
        new WebCanvasManager(5).openCanvas(PAGE, "{\"user\":1}");
        // Idled so that the canvas view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        page = activity.findViewById(R.id.miniAppsView);
        // The object registered as the page's Bridge is cast back to WebCanvasManager, so the test
        // can call it as the page would.
        return (WebCanvasManager) shadowOf(page).getJavascriptInterface("Bridge");
    }

    private boolean closed() {
        shadowOf(Looper.getMainLooper()).idle();
        // Needs both the view removed and exactly one webCanvasClosed, so a second close report
        // also fails this check.
        return activity.findViewById(R.id.miniAppsView) == null
                && Calls.of("WebCanvasManager.webCanvasClosed").size() == 1;
    }

    private boolean back() {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void canvasShowsPageAndPageMessagesReachEngine() {
        WebCanvasManager bridge = open();
        ShadowWebView shadowPage = shadowOf(page);
        assertEquals(PAGE, shadowPage.getLastLoadedUrl());
        // Finishing the load makes the canvas call init in the page with the open data, quoted as
        // a JavaScript string literal.
        shadowPage.getWebViewClient().onPageFinished(page, PAGE);
        assertEquals("init(" + JSONObject.quote("{\"user\":1}") + ")", shadowPage.getLastEvaluatedJavascript());

        for (String type : new String[] {"sendBssScreen", "sendBssView", "sendBssAction"}) {
            // emit returns true for each of these types and forwards only the payload, as a JSON
            // string, to the matching engine call.
            assertTrue(bridge.emit("{\"type\":\"" + type + "\",\"payload\":{\"screen\":\"main\"}}"));
            assertArrayEquals(new Object[] {5L, "{\"screen\":\"main\"}"}, Calls.of("WebCanvasManager." + type).get(0));
        }
        bridge.updateData("{\"count\":2}");
        // updateData calls handler in the page, with its argument quoted the same way as init's.
        assertEquals("handler(" + JSONObject.quote("{\"count\":2}") + ")", shadowPage.getLastEvaluatedJavascript());
        bridge.emit("{\"type\":\"reload\"}");
        assertEquals(1, shadowPage.getReloadInvocations());
        bridge.emit("{\"type\":\"closeApp\"}");
        assertTrue(closed());
    }

    @Test
    public void backGoesBackInPageThenCloses() {
        open();
        shadowOf(page).setCanGoBack(true);
        // Back is consumed either way. While the page has history, it goes back in the page and
        // the canvas stays open.
        assertTrue(back());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(0, Calls.of("WebCanvasManager.webCanvasClosed").size());
        shadowOf(page).setCanGoBack(false);
        assertTrue(back());
        assertTrue(closed());
    }

    @Test
    public void openUrlOpensThePayloadsLink() {
        open().emit("{\"type\":\"openUrl\",\"payload\":{\"url\":\"https://example.com/offer?id=3\"}}");
        // The payload's url becomes the data of the started intent, and the canvas closes as well.
        assertEquals("https://example.com/offer?id=3", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(closed());
        // The tag lookup confirms that the canvas fragment itself was removed, not only its view.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WEB_CANVAS_FRAGMENT"));
    }
}
