/*
 * Starts process-wide logging and statistics when any process of the app is created, and forwards
 * the system's memory-trim levels to GrymMobileActivity.
 */
package ru.selranex.dgismobile;

import android.app.Application;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.LogElapsed;
import ru.selranex.statistic.FabricProvider;

public class GrymMobileApplication extends Application {
    private static final String TAG = "Grym/GrymMobileApplication";

    /**
     * Counts from class load, i.e. from the start of the process. Phases are logged by the activity
     * and by native code.
     */
    static final LogElapsed log_application_time_ = new LogElapsed("ApplicationTime");

    /**
     * Runs in every process. Log.init also installs the uncaught exception handler; both init calls
     * catch their own failures.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Logging comes first so that FabricProvider.init and all later steps can already log.
        Log.init(this);
        // The Application itself, because FabricProvider keeps only a weak reference.
        FabricProvider.init(this);
        Log.i(TAG, "onCreate");
    }

    /**
     * sendTrimMemory does nothing until native code is ready.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        GrymMobileActivity.sendTrimMemory(level);
    }
}
