/*
 * Chains a process-wide uncaught-exception handler in front of whatever default handler existed
 * when install() first ran. install() wraps that previous default in a new instance and marks
 * itself done under the class lock. On a crash, uncaughtException logs the exception and flushes
 * the log. It then delegates to the previous handler or, if there was none, kills the process and
 * exits with status 10.
 */
package ru.selranex.qsdk;

import android.os.Process;

import ru.selranex.logging.Log;

/**
 * Default handler for uncaught exceptions: logs the exception, flushes the file log, then hands
 * over to the handler that was installed before (Crashlytics', if any).
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Grym/UnhandledExceptionHandler";

    /**
     * This flag is set only after setDefaultUncaughtExceptionHandler succeeds, so a failed install
     * can be retried by a later call.
     */
    private static boolean sInstalled = false;

    private final Thread.UncaughtExceptionHandler mPrevious;

    private UnhandledExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    /**
     * Only the first call installs the handler; later calls do nothing.
     */
    public static synchronized void install() {
        try {
            if (sInstalled)
                return;
            Thread.setDefaultUncaughtExceptionHandler(
                    new UnhandledExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
            sInstalled = true;
        } catch (Throwable t) {
            Log.e(TAG, "install exception: ", t);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "Uncaught exception in thread " + (t == null ? "null" : t.getName()), e);
        // The file logger buffers everything below E, so the lines before the crash are written now.
        Log.flush();
        if (mPrevious != null) {
            mPrevious.uncaughtException(t, e);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
