/*
 * Sends browsable VIEW links to the UriReceiver activity and inspects the one activity it starts.
 * receive builds the activity through setup, requires it to be finishing already, and returns the
 * next started activity or null. Links to the app's own host go to GrymMobileActivity, auth
 * callbacks start nothing, and other paths are handed to an installed browser. That last case
 * relies on UriSmartOpenerTest.app to register one.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriReceiverTest {
    /** Delivers the link as a browser does; returns what the receiver started. */
    private static Intent receive(Intent link) {
        UriReceiver receiver = Robolectric.buildActivity(UriReceiver.class, link).setup().get();
        assertTrue(receiver.isFinishing());
        return shadowOf(receiver).getNextStartedActivity();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void inAppLinkStartsMainActivityWithoutLanguage() {
        Intent started = receive(view("https://2gis.ru/ru/moscow/firm/1?m=37%2C55")
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.android.chrome")));
        assertEquals(GrymMobileActivity.class.getName(), started.getComponent().getClassName());
        // The language segment is removed while the rest of the path and the encoded query stay as
        // they were: /ru/moscow/firm/1?m=37%2C55 becomes /moscow/firm/1?m=37%2C55.
        assertEquals("https://2gis.ru/moscow/firm/1?m=37%2C55", started.getDataString());
        // The browser's referrer goes on to the main activity as a string extra.
        assertEquals("android-app://com.android.chrome", started.getStringExtra(Intent.EXTRA_REFERRER));
    }

    @Test
    public void authAndOtherLinks() {
        // Sign-in answers go to processAuth: nothing is started.
        assertNull(receive(view("dgisauth://callback?code=1")));
        // The /web/ path is not opened inside the app; with Chrome as the only https viewer, the
        // link is sent to that package.
        UriSmartOpenerTest.app("com.android.chrome", "https");
        Intent web = receive(view("https://2gis.ru/web/firm/1"));
        assertEquals("com.android.chrome", web.getPackage());
        assertEquals("https://2gis.ru/web/firm/1", web.getDataString());
    }
}
