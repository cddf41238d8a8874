/*
 * Checks how V4options merges options from the v4.options file and from configuration packages.
 * ConfiguredApplication sets up the device before super.onCreate. It gives the app a signature,
 * installs two configuration packages that each have an "options" string, and writes a v4.options
 * file; only one of the packages is signed the same as the app. The test reads parsed values, dev
 * mode and the cached package words, and the notification that lists the package options.
 */
package ru.selranex.qsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ru.selranex.dgismobile.GrymMobileApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = V4optionsTest.ConfiguredApplication.class)
public class V4optionsTest {
    /** The device has a configuration package and a v4.options file before the app starts. */
    public static class ConfiguredApplication extends GrymMobileApplication {
        @Override
        public void onCreate() {
            String name = "ru.selranex.dgisconfiguration.qa";
            // Only the package signed like the app counts; the other one is someone else's.
            String other = "ru.selranex.dgisconfiguration.other";
            // The app gets its own signature first, so the configuration packages have something
            // to be compared with.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
            for (String pkg : new String[] {name, other}) {
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                info.signatures = new Signature[] {new Signature(pkg.equals(name) ? "0a0b" : "0c0d")};
                shadowOf(getPackageManager()).installPackage(info);
                Resources own = getResources();
                // Each package gets its own Resources, registered in
                // ShadowPackageManager.resources. getIdentifier gives 1 only for the string
                // "options" of that package, and getString(1) returns that package's option text.
                ShadowPackageManager.resources.put(pkg, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                    @Override
                    public int getIdentifier(String n, String type, String p) {
                        return "options".equals(n) && "string".equals(type) && pkg.equals(p) ? 1 : 0;
                    }

                    @Override
                    public String getString(int id) {
                        // The matching package supplies "--marker=pkg --title=old" and the other
                        // supplies "--developer". Because the other's signature differs, its words
                        // are not expected in the cached list.
                        return id == 1 ? (pkg.equals(name) ? "--marker=pkg --title=old" : "--developer") : super.getString(id);
                    }
                });
            }
            try {
                // Lines starting with '#' or ';' hold -v and --gatest, which are expected to be
                // absent. "--Log_Size" is read back as "--log-size", and "two\ words" becomes "two
                // words" because the backslash keeps the space inside the value.
                Files.write(new File(getExternalFilesDir(null), "v4.options").toPath(),
                        "# -v\n--Log_Size=300 --title=two\\ words\n; --gatest\n-G\n".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Called last, so the packages, resources and file are all in place when the
            // application starts.
            super.onCreate();
        }
    }

    @Test
    public void optionsComeFromTheFileAndConfigurationPackagesWhichShowTheDebugBoard() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(300, V4options.longValue(app, "--log-size", 0));
        // Lookup ignores case, and the file's "two words" wins over the package's "old" for
        // --title.
        assertEquals("two words", V4options.value(app, "--TITLE"));
        assertEquals("pkg", V4options.value(app, "--marker"));
        assertTrue(V4options.devMode(app));
        assertFalse(V4options.contains(app, "-v") || V4options.contains(app, "--gatest"));

        // Only the words of the package signed like the app are cached, in their original order.
        assertEquals(Arrays.asList("--marker=pkg", "--title=old"), V4options.getOptionWordsFromExternalPackagesCached(app));
        // The options notification is posted through the main looper, so the looper is run idle
        // before notification 15 is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Options: --marker=pkg --title=old",
                shadowOf(nm).getNotification(15).extras.getCharSequence("android.text").toString());
    }
}
