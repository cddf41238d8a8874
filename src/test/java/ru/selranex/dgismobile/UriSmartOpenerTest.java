/*
 * Checks how UriSmartOpener.openUrlExternally chooses a target for a URL, using packages installed
 * in the shadow package manager that view one scheme each. setUp builds a plain Activity, and
 * open() reads the next started activity from its shadow, so each open call is followed by exactly
 * one read. A call that returns false must start nothing. Links to the app's own hosts go to a
 * chooser without the app's own package, known social links are rewritten when their app is
 * installed, and any other URL gets a plain VIEW.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UriSmartOpenerTest {
    private Activity activity;
    private ShadowActivity shadow;

    /** Installs pkg (versionCode 3002850) with an activity that views links of the scheme. */
    static void app(String pkg, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 3002850;
        pm.installPackage(info);
        // Each package gets one activity named package plus .View, and the filter with the DEFAULT
        // and BROWSABLE categories lets it resolve browsable VIEW intents for the scheme.
        ComponentName c = new ComponentName(pkg, pkg + ".View");
        pm.addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(c, filter);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadow = shadowOf(activity);
    }

    private Intent open(String url) {
        // The URL is the assert message, so a false result names the link that failed.
        assertTrue(url, new UriSmartOpener(activity).openUrlExternally(url));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void ownHostGoesToChooserWithoutOwnPackages() {
        app("com.android.chrome", "https");
        app("org.mozilla.firefox", "https");
        app("ru.selranex.dgismobile", "https");
        Intent chooser = open("https://2gis.ru/moscow/firm/1");
        // With the own package removed, two browsers remain: one is in EXTRA_INTENT and the other
        // in EXTRA_INITIAL_INTENTS; their order is not fixed, so both package names are checked in
        // one string.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent last = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        String both = last.getPackage() + " " + ((Intent) others[0]).getPackage();
        assertTrue(both, both.contains("com.android.chrome") && both.contains("org.mozilla.firefox"));
        assertEquals("https://2gis.ru/moscow/firm/1", last.getDataString());
    }

    @Test
    public void specialAppsWhenInstalled() {
        app("com.android.vending", "market");
        // Without Skype but with the store installed, a skype: link becomes the store's details
        // page for com.skype.raider.
        assertEquals("market://details?id=com.skype.raider", open("skype:echo123?call").getDataString());
        app("com.skype.raider", "skype");
        // Once Skype is installed, the same link is opened unchanged.
        assertEquals("skype:echo123?call", open("skype:echo123?call").getDataString());
        app("com.facebook.katana", "fb");
        // The Facebook path becomes an encoded href: /somepage turns into %2Fsomepage.
        assertEquals("fb://facewebmodal/f?href=%2Fsomepage", open("https://facebook.com/somepage").getDataString());
        app("com.instagram.android", "https");
        Intent insta = open("https://instagram.com/someone");
        // The Instagram link gains a _u segment and is pinned to the Instagram package.
        assertEquals("https://instagram.com/_u/someone", insta.getDataString());
        assertEquals("com.instagram.android", insta.getPackage());
        app("com.twitter.android", "https");
        // The @ before a Twitter user name is dropped.
        assertEquals("https://twitter.com/someone", open("https://twitter.com/@someone").getDataString());
    }

    @Test
    public void plainViewOtherwiseAndFalseWhenNothingOpensIt() {
        app("ru.selranex.dgismobile", "https");
        // Only the app's own package: no chooser, the plain VIEW.
        Intent own = open("https://www.2gis.ru/moscow");
        // A null component means the plain VIEW was started and not a chooser.
        assertNull(own.getComponent());
        app("com.android.chrome", "https");
        // A "www." host of hosts2gis() with one browser left goes straight to it.
        assertEquals("com.android.chrome", open("https://www.2gis.ru/moscow").getPackage());
        Intent other = open("https://example.com/page");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        // No package is set, so the system resolves the link.
        assertNull(other.getPackage());
        // With no handler for mailto, and with text that has no scheme, the call returns false,
        // and the final null check shows that neither call started anything.
        assertFalse(new UriSmartOpener(activity).openUrlExternally("mailto:someone@example.com"));
        assertFalse(new UriSmartOpener(activity).openUrlExternally("no scheme"));
        assertNull(shadow.getNextStartedActivity());
    }
}
