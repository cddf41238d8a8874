/*
 * Opens a page through GrymMobileActivity.openWebView, turns the recorded start-for-result into a
 * real WebActivity, and checks it. The checks cover the title, the theme colour, the loading
 * state, geolocation prompts, the back and close buttons, and the engine call when the page
 * closes. Each show() call pairs one openWebView with one started activity, so the calls must
 * alternate. Pointer 9 is set before anything opens, because the close callback passes it to the
 * engine.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String URL = "https://pay.example.com/order?id=1";

    private static WebActivity show(GrymMobileActivity app, boolean dark) {
        app.openWebView(URL, "Payment", dark);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        return Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
    }

    private static boolean allowed(WebChromeClient chrome, String origin) {
        boolean[] answer = new boolean[1];
        // The callback records the allow flag; if the callback is not called synchronously, the
        // answer stays false.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answer[0] = allow);
        return answer[0];
    }

    @Test
    public void openWebViewShowsPageAndTellsEngineOnReturn() {
        GrymMobileActivity app = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        app.setActivityUtilPtr(9);
        WebActivity web = show(app, true);
        assertEquals("Payment", ((TextView) web.findViewById(R.id.title)).getText().toString());
        WebView page = web.findViewById(R.id.webView);
        ShadowWebView shadowPage = shadowOf(page);
        assertEquals(URL, shadowPage.getLastLoadedUrl());
        // dark=true gives the root view a black91 background.
        assertEquals(web.getColor(R.color.black91), ((ColorDrawable) page.getRootView().getBackground()).getColor());

        View progress = web.findViewById(R.id.progressBar);
        WebViewClient client = shadowPage.getWebViewClient();
        // While a page loads, the progress bar is shown and the WebView is hidden; onPageFinished
        // swaps them back.
        client.onPageStarted(page, URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        client.onPageFinished(page, URL);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        WebChromeClient chrome = shadowPage.getWebChromeClient();
        // Geolocation is allowed only for the scheme and host of the loaded URL; a different host
        // or http instead of https is refused.
        assertTrue(allowed(chrome, "https://pay.example.com"));
        assertFalse(allowed(chrome, "https://ads.example.com"));
        assertFalse(allowed(chrome, "http://pay.example.com"));

        // With history present, back goes back inside the page and leaves the activity open.
        shadowPage.setCanGoBack(true);
        web.findViewById(R.id.backButton).performClick();
        assertEquals(1, shadowPage.getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.findViewById(R.id.closeButton).performClick();
        assertTrue(web.isFinishing());

        WebActivity light = show(app, false);
        assertEquals(web.getColor(R.color.white), ((ColorDrawable) light.getWindow().getDecorView().getBackground()).getColor());
        // The light page has no history, so back finishes the activity.
        light.findViewById(R.id.backButton).performClick();
        assertTrue(light.isFinishing());

        // A canceled result with no data must call nativeAndroidWebViewClosed with pointer 9 as a
        // long.
        shadowOf(app).receiveResult(new Intent(app, WebActivity.class), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[] {9L}, Calls.of("GrymMobileActivity.nativeAndroidWebViewClosed").get(0));
        app.setActivityUtilPtr(0);
    }
}
