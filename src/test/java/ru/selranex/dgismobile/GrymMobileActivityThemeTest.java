/*
 * Checks that the activity's theme follows night mode, both the system's mode and the one the app
 * saves for itself. A ThemeProvider is built with the value 5, which comes back as the first
 * argument of the recorded engine callback. Each test starts from a cleared Calls record and an
 * unspecified default night mode. The launch and splash-colour helpers come from
 * GrymMobileActivityScreenTest.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.launch;
import static ru.selranex.dgismobile.GrymMobileActivityScreenTest.splashColor;

import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivityThemeTest
{
    @Before
    public void setUp()
    {
        Calls.reset();
        // The default night mode is static, process-wide state that an earlier test may have set;
        // clearing it lets each test start from the light theme its first assertions expect.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void themeProviderHearsSystemNightMode()
    {
        ActivityController<GrymMobileActivity> controller = launch();
        ThemeProvider provider = new ThemeProvider(5);
        assertFalse(provider.getDarkThemeEnabled());

        Configuration night = new Configuration(controller.get().getResources().getConfiguration());
        // Only the night bits are replaced, so the other uiMode bits (the UI type) stay as the
        // device had them.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(night);
        assertTrue(provider.getDarkThemeEnabled());
        assertArrayEquals(new Object[] {5L, true}, Calls.of("ThemeProvider.nativeDarkThemeEnabledChanged").get(0));
        // Applying the same night configuration a second time must not call the engine again: only
        // a change of the flag is reported, so the record still holds one call.
        controller.configurationChange(night);
        assertEquals(1, Calls.of("ThemeProvider.nativeDarkThemeEnabledChanged").size());
    }

    @Test
    public void lastNightThemePicksDarkSplash()
    {
        GrymMobileActivity activity = launch().get();
        assertEquals(activity.getColor(R.color.white), splashColor(activity));
        // Saving the flag also applies it at once, which the next line sees as the default night
        // mode becoming YES.
        new ThemeProvider(5).putThemeParmsInSharedPreferences(true);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A fresh launch reads the saved flag before drawing its splash, so the background turns
        // from white to black91.
        GrymMobileActivity next = launch().get();
        assertTrue(next.getThemeManager().isLastThemeNight());
        assertEquals(activity.getColor(R.color.black91), splashColor(next));
    }

    @Test
    public void explicitThemeModeOutranksNightFlag()
    {
        launch();
        ThemeProvider provider = new ThemeProvider(5);
        // An explicit dark mode wins over the night flag false that is saved with it.
        provider.setThemeMode(ThemeProvider.ThemeMode.MODE_DARK.ordinal());
        provider.putThemeParmsInSharedPreferences(false);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // An unknown mode falls back to auto, where the night flag decides.
        provider.setThemeMode(99);
        provider.putThemeParmsInSharedPreferences(false);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
