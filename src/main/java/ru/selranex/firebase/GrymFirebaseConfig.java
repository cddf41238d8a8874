/*
 * Wraps Firebase Remote Config as a lazily created process-wide singleton that apps read string
 * values from by key. getInstance builds the single instance at most once, and skips it in the
 * service process or when Google Play services are missing, in which case callers get null. The
 * private constructor applies fetch settings and bundled XML defaults asynchronously, then starts
 * fetchAndActivate once both setup tasks finish. getString, getValue and logStatus tolerate a
 * missing or failed instance by logging and returning null instead of throwing.
 */
package ru.selranex.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Date;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.ApiAvailability;
import ru.selranex.qsdk.GrymTrace;
import ru.selranex.qsdk.LogElapsed;
import ru.selranex.qsdk.ProcessInfo;
import ru.selranex.qsdk.V4options;
import ru.selranex.urbi.R;

public class GrymFirebaseConfig {
    private static final String TAG = "GrymFirebaseConfig";
    /**
     * Set after the first getInstance attempt, whatever its outcome, so a failed or skipped
     * creation is not retried and later calls just return the current instance.
     */
    private static boolean mTriedToCreate = false;
    /**
     * Volatile so the unsynchronized null check in getInstance sees a fully built instance
     * published inside the synchronized block.
     */
    private static volatile GrymFirebaseConfig instance;
    /**
     * Null when construction threw; getValue and logStatus check for that.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private GrymFirebaseConfig(final Context applicationContext) {
        try {
            final LogElapsed log = new LogElapsed(TAG + ":GrymFirebaseConfig");

            // Define Firebase Remote Config Settings.
            final long cacheExpirationSec = V4options.devMode(applicationContext) ? 0 : 12 * 60 * 60;

            final FirebaseRemoteConfigSettings firebaseRemoteConfigSettings =
                    new FirebaseRemoteConfigSettings.Builder()
                            // Set the Minimum fetch interval
                            .setMinimumFetchIntervalInSeconds(cacheExpirationSec)
                            .build();

            // Get Remote Config instance.
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // Apply config settings for Remote Config
            final Task<Void> setConfigSettings = mFirebaseRemoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
            final Task<Void> setDefaults = mFirebaseRemoteConfig.setDefaultsAsync(R.xml.firebase_config_defaults);

            // One listener is attached to both setup tasks, and each completion calls it; it moves
            // on only once both tasks report complete, so the fetch starts after settings and
            // defaults are in place.
            final OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> setupTask) {
                    if (setConfigSettings.isComplete() && setDefaults.isComplete()) {
                        Log.i(TAG, "Cache expiration: " + cacheExpirationSec + " seconds.");

                        logStatus();

                        // fetchAndActivate yields true when fetched values were activated; its
                        // outcome is only logged, and values stay at the XML defaults until an
                        // activation succeeds.
                        mFirebaseRemoteConfig.fetchAndActivate()
                                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                    @Override
                                    public void onComplete(@NonNull final Task<Boolean> task) {
                                        try {
                                            if (task.isSuccessful()) {
                                                Log.i(TAG, "Config fetched successfully.");
                                            } else {
                                                Log.w(TAG, "Config fetching failed!");
                                            }
                                            if (task.getResult()) {
                                                Log.v(TAG, "Config activated successfully.");
                                            } else {
                                                Log.w(TAG, "Config activation failed!");
                                            }
                                        } catch (Throwable e) {
                                            Log.e(TAG, "Exception in mFirebaseRemoteConfig.fetch listener: ", e);
                                        }
                                    }
                                });
                    }
                }
            };
            setConfigSettings.addOnCompleteListener(listener);
            setDefaults.addOnCompleteListener(listener);

            log.end();
        } catch (Throwable e) {
            // Clearing the field leaves a usable but empty wrapper whose getters log and return
            // null.
            Log.e(TAG, "GrymFirebaseConfig constructor exception: " + e);
            mFirebaseRemoteConfig = null;
        }
    }

    /**
     * Returns null in the service process, without Play services, or after a creation error.
     * Because the create-once flag is set even then, a later call in a healthier state still
     * returns null.
     */
    public static GrymFirebaseConfig getInstance(final Context applicationContext) {
        // Creation is attempted only once
        if (!mTriedToCreate) {
            try {
                GrymTrace.beginSection("GrymFirebaseConfig.getInstance");

                if (ProcessInfo.isInServiceProcess(applicationContext)) {
                    Log.i(TAG, "Not creating in service process");
                } else {
                    if (instance == null) {
                        if (ApiAvailability.isGooglePlayServicesAvailable(applicationContext)) {
                            // Double-checked locking: the second null check inside the lock stops
                            // two threads that both passed the first check from building two
                            // instances.
                            synchronized (GrymFirebaseConfig.class) {
                                if (instance == null) {
                                    instance = new GrymFirebaseConfig(applicationContext);
                                    Log.i(TAG, "Instance created");
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "getInstance exception: " + e);
            } finally {
                // Runs in finally so the trace section is always closed even when creation throws.
                GrymTrace.endSection();
            }
            mTriedToCreate = true;
        }
        return instance;
    }

    /**
     * Convenience lookup that resolves the application context and the singleton itself; null
     * means no instance or an error, not a missing key.
     */
    @Nullable public static String getString(final @NonNull Context context, final @NonNull String key) {
        try {
            final GrymFirebaseConfig firebaseConfig = GrymFirebaseConfig.getInstance(context.getApplicationContext());
            if (firebaseConfig != null) {
                return firebaseConfig.getValue(key);
            }
        } catch (Throwable e) {
            Log.e(TAG, "getString exception: ", e);
        }
        return null;
    }

    @Nullable public String getValue(final @NonNull String key) {
        try {
            // Takes the same class lock used during creation and by logStatus, so reads are
            // serialized with them.
            synchronized (GrymFirebaseConfig.class) {
                if (mFirebaseRemoteConfig != null) {
                    return mFirebaseRemoteConfig.getString(key);
                } else {
                    Log.d(TAG, "Status: null instance");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getValue exception: ", e);
        }
        return null;
    }

    public void logStatus() {
        try {
            synchronized (GrymFirebaseConfig.class) {
                if (mFirebaseRemoteConfig == null) {
                    Log.d(TAG, "Status: null instance");
                } else {
                    final FirebaseRemoteConfigInfo info = mFirebaseRemoteConfig.getInfo();
                    String status = "?";
                    // Maps the Firebase fetch-status constant to a readable name; an unrecognized
                    // value keeps "?".
                    switch (info.getLastFetchStatus()) {
                        case FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS:
                            status = "SUCCESS";
                            break;
                        case FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET:
                            status = "NO_FETCH_YET";
                            break;
                        case FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE:
                            status = "FAILURE";
                            break;
                        case FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED:
                            status = "THROTTLED";
                            break;
                    }
                    // Before any fetch the fetch time is typically 0, which prints as the epoch
                    // date.
                    Log.d(TAG, "Status: fetched at " + new Date(info.getFetchTimeMillis()).toString() + " with status " + status);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "logStatus exception: ", e);
        }
    }
}
