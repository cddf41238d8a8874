/*
 * Keeps one anonymize flag persisted in the Jurisdiction shared preferences and cached in volatile
 * statics on first access. Every reader calls ensureLoaded first, which also reads a stored legacy
 * consent string and records whether the flag was ever saved. setJurisdiction writes a changed
 * flag, switches analytics tracking to match and marks the store initialized. Revoking consent
 * deletes old logs unless dev mode is on, and asks the messaging service to delete its instance
 * id.
 */
package ru.selranex.qsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ru.selranex.firebase.GrymFirebaseMessagingService;
import ru.selranex.statistic.AnalyticsTracker;

/**
 * Stores jurisdictional settings, lazily loaded from persistent storage.
 * Method isInitializedFromCpp will return false, if no stored setting exists yet.
 */
public class Jurisdiction {
    private static final String SETTINGS = "Jurisdiction";
    private static final String KEY_ANONYMIZE = "Anonymize";
    private static final boolean INITIAL_ANONYMIZATION = false;

    private static final String KEY_LEGACY_CONSENT = "UserPDPConsent";
    private static final String LEGACY_CONSENT_AGREE = "Agree";
    private static final String LEGACY_CONSENT_DISAGREE = "Disagree";

    private static volatile boolean mLoaded = false;
    private static volatile boolean mInitializedFromCpp = false;
    /**
     * Only read from preferences here; this class never writes it.
     */
    private static volatile String mLegacyConsent = "";
    /**
     * true holds only before loading; once loaded, an absent key gives INITIAL_ANONYMIZATION,
     * which is false.
     */
    private static volatile boolean mAnonymize = true;

    public static String TAG = "Grym/Jurisdiction";

    public static void setJurisdiction(Context context, boolean anonymize) {
        try {
            Log.d(TAG, "setJurisdiction: anonymize: " + anonymize);
            ensureLoaded(context);

            // An unchanged value returns before the write and before mInitializedFromCpp is set;
            // e.g. with nothing stored, setJurisdiction(false) leaves isInitializedFromCpp false.
            if (anonymize == mAnonymize) {
                return;
            }

            mAnonymize = anonymize;

            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(KEY_ANONYMIZE, mAnonymize);
            // apply writes asynchronously, but the field is already updated, so readers see the
            // new value at once.
            editor.apply();

            // Tracking is turned on exactly when anonymization is off.
            AnalyticsTracker.setUserTrackingInSdks(context, !mAnonymize);
        } catch (Throwable e) {
            Log.e(TAG, "Exception while setting jurisdiction values: ", e);
        }

        // Outside the try, so it runs even when loading or saving threw, but not after the early
        // return above.
        mInitializedFromCpp = true;
    }

    public static void onUserRevokedConsent(Context context) {
        if (V4options.devMode(context)) {
            Log.w(TAG, "==== LOGS SHOULD HAVE BEEN DELETED, KEPT FOR THE DEV MODE ====");
        } else {
            ru.selranex.logging.Log.deleteOldLogs();
        }

        GrymFirebaseMessagingService.deleteInstanceIdStaticAsync();
    }

    /**
     * mLoaded is set in finally, so a failed read is not retried and the fields keep their initial
     * values, e.g. mAnonymize stays true.
     */
    private static void ensureLoaded(Context context) {
        if (mLoaded) {
            return;
        }

        try {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            // Records whether the flag was ever saved, before getBoolean substitutes the default.
            mInitializedFromCpp = preferences.contains(KEY_ANONYMIZE);
            mAnonymize = preferences.getBoolean(KEY_ANONYMIZE, INITIAL_ANONYMIZATION);
            mLegacyConsent = preferences.getString(KEY_LEGACY_CONSENT, "");
            Log.d(TAG, "Loaded jurisdiction: anonymize: " + mAnonymize);
        } catch (Throwable e) {
            Log.e(TAG, "Exception while loading jurisdiction values: ", e);
        } finally {
            mLoaded = true;
        }
    }

    public static boolean anonymize(Context context) {
        ensureLoaded(context);
        return mAnonymize;
    }

    public static boolean isInitializedFromCpp(Context context) {
        ensureLoaded(context);
        return mInitializedFromCpp;
    }

    public static String getLegacyConsent(Context context) {
        ensureLoaded(context);
        return mLegacyConsent;
    }
}
