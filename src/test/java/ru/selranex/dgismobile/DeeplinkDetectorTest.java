/*
 * Robolectric tests that pin down DeeplinkDetector's behaviour through examples. They cover which
 * links shouldOpenIn2GIS accepts and how getUriWithoutLang removes a leading language path segment
 * while keeping the query and fragment. They also check that isAuth recognises only the auth
 * callback scheme.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkDetectorTest {
    @Test
    public void inAppOrOutside() {
        Context context = RuntimeEnvironment.getApplication();
        String[] inApp = {"https://2gis.ru", "https://m.2gis.ru/moscow", "https://2gis.ru/web",
                "https://2gis.ru/moscow/firm/1", "https://2gis.ru/na/directions/points/1",
                "https://2gis.ru/ru/moscow", "https://go.2gis.com/abc", "https://go.urbi.ae/x/y/z",
                "geo:55.7,37.6", "dgis://2gis.ru/routeSearch", "ru.selranex.urbi://open",
                "http://maps.google.com/maps?q=1", "google.navigation:q=55,37"};
        // Each of these differs from an accepted link by one detail: a /web/firm or /sbol path, an
        // about page, a www host, another host, a different maps path, or a non-map scheme.
        String[] outside = {"https://2gis.ru/web/firm/1", "https://2gis.ru/moscow/sbol/x",
                "https://2gis.ru/moscow/about/team", "https://www.2gis.ru/moscow/firm/1",
                "https://example.com/moscow/firm/1", "https://maps.google.com/other", "mailto:a@b.c"};
        for (String link : inApp)
            assertTrue(link, DeeplinkDetector.shouldOpenIn2GIS(link, context));
        for (String link : outside)
            assertFalse(link, DeeplinkDetector.shouldOpenIn2GIS(link, context));
        // An empty link is expected to count as in-app.
        assertTrue(DeeplinkDetector.shouldOpenIn2GIS("", context));
    }

    @Test
    public void languageSegmentAndAuth() {
        assertEquals("https://2gis.ru/moscow/firm/1?m=37%2C55&x=1#top",
                DeeplinkDetector.getUriWithoutLang(Uri.parse("https://2gis.ru/en/moscow/firm/1?m=37%2C55&x=1#top")).toString());
        // Only some language codes are removed: en is stripped above, while de stays as an
        // ordinary path segment.
        assertEquals("https://2gis.ru/de/moscow",
                DeeplinkDetector.getUriWithoutLang(Uri.parse("https://2gis.ru/de/moscow")).toString());
        assertTrue(DeeplinkDetector.isAuth(Uri.parse("dgisauth://callback?code=1")));
        assertFalse(DeeplinkDetector.isAuth(Uri.parse("dgis://callback")));
    }
}
