/*
 * Holds one process-wide wrapper around Firebase Crashlytics, created by init, and sends custom
 * keys, the user id, log messages and exceptions to it through static methods. Each static call
 * first checks that the wrapper exists and that its weakly held context is still reachable.
 * Otherwise the call does nothing, so calls made before init, or after the context is collected,
 * are dropped. log, logError and logException also check the jurisdiction anonymization setting,
 * but only after the jurisdiction data has been initialized from native code. init replaces the
 * wrapper when it gets a different context and clears it when creation fails.
 */
package ru.selranex.statistic;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.Jurisdiction;
import ru.selranex.qsdk.ProcessInfo;

/**
 * Обертка для различных краш репортеров
 */

public class FabricProvider {

    /**
     * activityInState sends the constant's name as text, so renaming a constant changes the value
     * seen in reports.
     */
    public enum ActivityState
    {
        onCreate,
        onStart,
        onResume,
        onResumed,
        onPause,
        onStop,
        onDestroy,
        onDestroyed
    }

    public static final String KEY_DEEPLINK = "DEEPLINK";

    private static final String TAG = "Grym/FabricProvider";
    private static final String KEY_ACTIVITY_STATE            = "ACTIVITY_STATE";
    private static final String KEY_ERROR_DIALOG_SHOWN        = "ERROR_DIALOG_SHOWN";
    private static final String KEY_CRASHLYTICS_NDK_ENABLED   = "ENABLE_CRASHLYTICS_NDK";

    /**
     * Held weakly so the wrapper does not keep the context alive; once the context is collected,
     * isValid fails and all reporting stops until init runs again.
     */
    private WeakReference<Context> mContext = null;
    /**
     * Volatile, so a wrapper assigned by init on one thread is seen by the static methods on other
     * threads.
     */
    private static volatile FabricProvider sInstance = null;

    // --------------------------------------
    // Обвязка FireBaseCrashlytics
    private FirebaseCrashlytics mCrashlytics = null;

    private FabricProvider(Context context) {
        // An IllegalStateException thrown here reaches the dedicated catch in init, which logs the
        // process name.
        mCrashlytics = FirebaseCrashlytics.getInstance();
        Log.i(TAG, "Crashlytics NDK enabled");

        mContext = new WeakReference<Context>(context);

        // Set each time a wrapper is created, so every init with a new context writes this key
        // again.
        mCrashlytics.setCustomKey(KEY_CRASHLYTICS_NDK_ENABLED, true);
    }

    private static FirebaseCrashlytics getCrashlytics() {
        if (!isValid()) return null;
        return sInstance.mCrashlytics;
    }

    private static boolean isValid() {
        return sInstance != null && sInstance.mContext != null && sInstance.mContext.get() != null;
    }

    public static void init(Context context)
    {
        try {
            if (context != null) {
                // A null context is ignored. The same context keeps the existing wrapper, while a
                // different context, or a missing wrapper or reference, builds a new one.
                if (sInstance == null || sInstance.mContext == null ||
                        !context.equals(sInstance.mContext.get())) {
                    sInstance = new FabricProvider(context);
                }
            }
        } catch (IllegalStateException ise) {
            // the process name is logged to see where Crashlytics could not be obtained
            sInstance = null;
            Log.e(TAG, "Can't create FabricProvider in process " +
                    ProcessInfo.getProcessName(context) +
                    " with IllegalStateException: ", ise);
        } catch (Throwable t) {
            // A failed creation clears any earlier wrapper, so reporting stays off until a later
            // init succeeds.
            sInstance = null;
            Log.e(TAG, "Failed to create FabricProvider: ", t);
        }
    }

    public static void setString(String key, String value)
    {
        FirebaseCrashlytics crashlytics = getCrashlytics();
        if (crashlytics != null) {
            crashlytics.setCustomKey(key, value);
        }
    }

    public static void setCustomKey(String key, Boolean value)
    {
        FirebaseCrashlytics crashlytics = getCrashlytics();
        if (crashlytics != null) {
            // A null value fails on unboxing with a NullPointerException, which is not caught
            // here.
            crashlytics.setCustomKey(key, value.booleanValue());
        }
    }

    public static void activityInState(ActivityState state)
    {
        FirebaseCrashlytics crashlytics = getCrashlytics();
        if (crashlytics != null) {
            crashlytics.setCustomKey(KEY_ACTIVITY_STATE, state.toString());
        }
    }

    public static void setIdentifier(String identifier)
    {
        FirebaseCrashlytics crashlytics = getCrashlytics();
        if (crashlytics != null) {
            crashlytics.setUserId(identifier);
        }
    }

    /**
     * Returns true whenever the context or jurisdiction state is unknown; with no wrapper, nothing
     * is sent anyway, because getCrashlytics then returns null.
     */
    private static boolean isLoggingEnabled()
    {
        if (sInstance == null) {
            return true;
        }

        if (sInstance.mContext == null) {
            return true;
        }

        Context context = sInstance.mContext.get();

        if (context == null) {
            return true;
        }

        if (! Jurisdiction.isInitializedFromCpp(context)) {
            return true;
        }

        // Once the jurisdiction data is initialized, logging is on only when anonymization is off.
        return !Jurisdiction.anonymize(context);
    }

    public static void log(String message)
    {
        if (isLoggingEnabled()) {
            FirebaseCrashlytics crashlytics = getCrashlytics();
            if (crashlytics != null) {
                crashlytics.log(message);
            }
        }
    }

    public static void logError(String message)
    {
        if (isLoggingEnabled()) {
            FirebaseCrashlytics crashlytics = getCrashlytics();
            if (crashlytics != null) {
                // Messages go to the Crashlytics log with the fixed prefix "E/TAG: " to mark them
                // as errors.
                crashlytics.log("E/TAG: " + message);
            }
        }
    }

    public static void logException(Throwable t)
    {
        if (isLoggingEnabled()) {
            FirebaseCrashlytics crashlytics = getCrashlytics();
            if (crashlytics != null) {
                crashlytics.recordException(t);
            }
        }
    }

    /**
     * The error flag is set whenever Crashlytics is reachable, even when anonymization suppresses
     * the message itself; any Throwable is swallowed silently.
     */
    public static void errorDialogShown(String message) {

        try {
            // Обработка нестандартной ошибочной ситуации
            // Логируем сообщение об ошибке и выставляем специальный признак для ошибки
            FirebaseCrashlytics crashlytics = getCrashlytics();
            if (crashlytics != null) {
                FabricProvider.logError(message);
                crashlytics.setCustomKey(KEY_ERROR_DIALOG_SHOWN, true);
            }

        } catch (Throwable t) {
        }

    }
}
