/*
 * Connects a native peer object to the app's theme handling. The constructor asks native code for
 * the hosting activity, takes its ThemeManager and registers a listener that forwards dark-theme
 * changes back to native code along with the stored pointer. setThemeMode applies an explicit
 * light, dark or system choice to AppCompat's default night mode, and otherwise puts the provider
 * into automatic mode. Only in automatic mode does putThemeParmsInSharedPreferences also drive
 * AppCompat's night mode.
 */
package ru.selranex.dgismobile;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDelegate;

import ru.selranex.logging.Log;

class ThemeProvider {
    private final static String TAG = "Grym/ThemeProvider";
    /**
     * Read by the listener each time it fires rather than captured once, so after cppDestroyed
     * sets it to 0, later theme changes reach native code with a zero pointer.
     */
    private volatile long mNativePtr = 0;
    private volatile ThemeManager themeManager = null;
    private volatile boolean mAutoThemeMode = true;

    public ThemeProvider(long nativePtr){
        mNativePtr = nativePtr;
        // The activity returned by native code must be a GrymMobileActivity or this cast throws; a
        // null activity or manager leaves themeManager null, which turns the other methods into
        // no-ops or makes them return false.
        GrymMobileActivity activity = (GrymMobileActivity) getActivity();
        if (activity != null) {
            themeManager = activity.getThemeManager();
            if (themeManager != null) {
                themeManager.setDarkThemeChagedListener(new ThemeManager.DarkThemeChangedListener() {
                    @Override
                    public void onDarkThemeEnabledChanged(boolean enabled) {
                        nativeDarkThemeEnabledChanged(mNativePtr, enabled);
                    }
                });
            }
        }
    }

    public void putThemeParmsInSharedPreferences(boolean isInNightMode) {
        if (themeManager != null) {
            // An explicit mode chosen through setThemeMode is never overridden here, but the
            // manager is still told the new night state in every case.
            if (mAutoThemeMode) {
                AppCompatDelegate.setDefaultNightMode(isInNightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            }
            themeManager.setNightModeEnabled(isInNightMode);
        }
    }

    /**
     * setThemeMode selects a constant by its ordinal, so the integers coming from the caller
     * depend on this exact order; for example, 3 means MODE_DARK.
     */
    enum ThemeMode {
        MODE_DEFAULT,
        MODE_AUTO,
        MODE_LIGHT,
        MODE_DARK,
        MODE_SYSTEM,
        MODE_APPLICATION
    }
    public void setThemeMode(int value){
        try {
            // An out-of-range value throws ArrayIndexOutOfBoundsException, which the catch below
            // handles by falling back to automatic mode.
            ThemeMode themeMode = ThemeMode.values()[value];
            // Cleared before the switch so that the three explicit modes leave it false and only
            // the remaining cases set it back to true.
            mAutoThemeMode = false;

            switch (themeMode) {
                case MODE_LIGHT:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case MODE_DARK:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case MODE_SYSTEM:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;

                case MODE_DEFAULT:
                case MODE_AUTO:
                case MODE_APPLICATION:
                    mAutoThemeMode = true;
                    break;
            }
        } catch (Exception exception) {
            Log.e(TAG, "setThemeMode exception: " + exception, exception);
            mAutoThemeMode = true;
        }
    }

    /**
     * Returns false whenever no ThemeManager was obtained in the constructor.
     */
    public boolean getDarkThemeEnabled() {
        boolean isDarkThemeEnabled = false;
        if (themeManager != null) {
            isDarkThemeEnabled = themeManager.getDarkThemeEnabled();
        }
        return isDarkThemeEnabled;
    }

    public void cppDestroyed() {
        mNativePtr = 0;
    }

    public native void     nativeDarkThemeEnabledChanged(long nativePtr, boolean enabled);
    public native Activity getActivity();
}
