/*
 * Tracks two theme facts. One is whether the configuration is in system night mode, recomputed by
 * invalidateThemeForConfig on configuration changes and reported to a single listener. The other
 * is the night flag last set by native code, stored in the ThemeManager shared preferences so that
 * the next start knows it before native code runs. The constructor loads the stored flag and reads
 * the first configuration; after that all reads come from the volatile fields, not from
 * preferences.
 */
package ru.selranex.dgismobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import ru.selranex.logging.Log;

/**
 * Holds whether the system dark theme is on and the night flag of the last theme native code used.
 * Fields are volatile because ThemeProvider reads them on native code's thread.
 */
public class ThemeManager {
    private static final String TAG = "Grym/ThemeManager";
    private static final String SETTINGS = "ThemeManager";
    private static final String LAST_THEME_NIGHT_KEY = "lastThemeNight";

    public interface DarkThemeChangedListener {
        void onDarkThemeEnabledChanged(boolean enabled);
    }

    private final Context mContext;
    private volatile boolean mDarkThemeEnabled = false;
    private volatile boolean mLastThemeNight = false;
    private volatile DarkThemeChangedListener mListener = null;

    public ThemeManager(Context appCtx, Configuration cfg) {
        mContext = appCtx;
        try {
            // A failed read keeps the default false, so the start behaves as after a day theme.
            mLastThemeNight = getSettings().getBoolean(LAST_THEME_NIGHT_KEY, false);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read the last theme: ", t);
        }
        mDarkThemeEnabled = isDarkTheme(cfg);
        Log.i(TAG, "Dark theme: " + mDarkThemeEnabled + ", last theme night: " + mLastThemeNight);
    }

    public boolean getDarkThemeEnabled() {
        return mDarkThemeEnabled;
    }

    /**
     * The listener is told only when the value changes.
     */
    public void invalidateThemeForConfig(Configuration cfg) {
        final boolean dark = isDarkTheme(cfg);
        // Changes are detected only against the cached value, so repeated calls with the same
        // night bits notify once.
        if (dark == mDarkThemeEnabled)
            return;
        mDarkThemeEnabled = dark;
        Log.i(TAG, "Dark theme changed: " + dark);
        // Copied to a local so that a concurrent setDarkThemeChagedListener cannot make the null
        // check and the call see different listeners.
        final DarkThemeChangedListener listener = mListener;
        if (listener != null) {
            try {
                listener.onDarkThemeEnabledChanged(dark);
            } catch (Throwable t) {
                Log.e(TAG, "onDarkThemeEnabledChanged exception: ", t);
            }
        }
    }

    /**
     * Only one listener is kept; a new one replaces the old.
     */
    public void setDarkThemeChagedListener(DarkThemeChangedListener listener) {
        mListener = listener;
    }

    /**
     * commit, not apply: the flag picks the next start's splash, and the process may end with
     * System.exit before an apply is written.
     */
    public void setNightModeEnabled(boolean enabled) {
        // The field is set before the write, so readers in this process see the new value even if
        // commit fails.
        mLastThemeNight = enabled;
        try {
            getSettings().edit().putBoolean(LAST_THEME_NIGHT_KEY, enabled).commit();
        } catch (Throwable t) {
            Log.e(TAG, "Failed to store the last theme: ", t);
        }
    }

    public boolean isLastThemeNight() {
        return mLastThemeNight;
    }

    /**
     * Nothing in the code sets a Sber logo flag, so the logo is never shown.
     */
    public boolean isSberLogoEnabled() {
        return false;
    }

    private SharedPreferences getSettings() {
        return mContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    // The system dark theme exists from API 29 on.
    private static boolean isDarkTheme(Configuration cfg) {
        if (cfg == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;
        // Example: uiMode 0x21 masks to 0x20, UI_MODE_NIGHT_YES, so dark; uiMode 0x11 masks to
        // 0x10, not dark.
        return (cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
