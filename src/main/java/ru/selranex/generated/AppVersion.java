/*
 * Build-time constants giving the application package, version, target ABI and API levels, plus
 * boolean switches that turn optional features such as statistics, crash reporting, push services
 * and watch support on or off.
 */
package ru.selranex.generated;

public class AppVersion {
    public static final int APP_VERSION_CODE = 232000424;
    public static final String VERSION_NAME = "6.9.1.424.7";
    public static final String PACKAGE_NAME = "ru.selranex.urbi";
    public static final String PACKAGE_NAME_ENDING = "urbi";
    public static final String ANDROID_ABI = "arm64-v8a";
    public static final boolean IS_DEBUGGABLE = false;

    public static final boolean WEAROS_COMPANION_SUPPORT_ENABLED = true;
    public static final boolean HARMONY_WATCH_SUPPORT_ENABLED = false;

    public static final String API_VERSION = "android-31";
    /**
     * Integer form of the level in API_VERSION; the two describe the same level and change
     * together.
     */
    public static final int API_VERSION_INT = 31;

    public static final String API_MINIMUM_VERSION = "android-23";
    public static final int API_MINIMUM_VERSION_INT = 23;

    public static final boolean ENABLE_STATISTICS = true;
    public static final boolean ENABLE_CRASHLYTICS = true;

    public static final boolean ENABLE_HMS_APP_SERVICES_BOOL = false;

    public static final boolean SBERLOGIN_ENABLED = false;

    public static final boolean SBOL_REVIEWS_ENABLED = false;

    public static final boolean STATIC = true;
}
