/*
 * Static logging facade that sends each call either to the shared LogManager or, when that is
 * missing, straight to the platform log. Every level method asks LogManager.getInstance() on each
 * call. A null result means init has not run or has failed, and the message then goes to
 * android.util.Log with a marker prefix. Every body runs inside a catch-all for Throwable, so a
 * logging failure is written under this class's own tag and never reaches the caller. Native error
 * reports are turned into a Throwable with one stack frame and then sent through the normal error
 * path.
 */
package ru.selranex.logging;

import android.content.Context;

import java.io.File;

import ru.selranex.qsdk.UnhandledExceptionHandler;

/**
 * The only class that should be used to log in the app. This is a wrapper
 * around all the others, exceptions are caught and never thrown, too.
 */
public final class Log {

    /**
     * Marks text that reached only the platform log because no LogManager existed, e.g. d("Map",
     * "ready") before init prints "[System Log Only] ready".
     */
    private static final String RAW_SYSTEM_LOG_PREFIX = "[System Log Only] ";
    /**
     * Tag for this wrapper's own failure reports, kept apart from caller tags so those reports can
     * be told apart.
     */
    private static final String TAG = "Grym/Log";

    //this class is not meant to be instantiated
    private Log() {}

    /**
     * Call once, early, with a Context; until it succeeds every level call falls back to the
     * platform log.
     */
    public static void init(final Context context) {
        // Both steps share one try, so if LogManager.init throws,
        // UnhandledExceptionHandler.install is skipped.
        try {
            LogManager.init(context);
            UnhandledExceptionHandler.install();
        } catch (Throwable t) {
            // Nothing is rethrown; if the LogManager constructor threw, its instance stays null
            // and later calls keep taking the system-log branch.
            android.util.Log.e(TAG, "Exception in init: " + t);
        }
    }

    /**
     * Same pattern as every level method below: fetch the manager on each call, forward when
     * present, else write to android.util.Log with the prefix.
     */
    public static void v(final String tag, final String msg) {
        try {
            final LogManager logger = LogManager.getInstance();
            // A null here is normal before init; getInstance itself reports the early call on the
            // platform log.
            if (null == logger)
                android.util.Log.v(tag, RAW_SYSTEM_LOG_PREFIX + msg);
            else
                logger.v(tag, msg);
        } catch (Throwable t) {
            // Reports the failed call with its arguments, so the original message is not lost even
            // when the logging path breaks.
            android.util.Log.e(TAG, "Exception in v(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + "): " + t);
        }
    }

    /**
     * The catch variable is t2 so it does not hide the Throwable being logged, which is also
     * echoed in the report.
     */
    public static void v(final String tag, final String msg, final Throwable t) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.v(tag, RAW_SYSTEM_LOG_PREFIX + msg, t);
            else
                logger.v(tag, msg, t);
        } catch (Throwable t2) {
            android.util.Log.e(TAG, "Exception in v(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + ", " + (null == t ? "null" : t) + "): " + t2);
        }
    }

    public static void d(final String tag, final String msg) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.d(tag, RAW_SYSTEM_LOG_PREFIX + msg);
            else
                logger.d(tag, msg);
        } catch (Throwable t) {
            android.util.Log.e(TAG, "Exception in d(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + "): " + t);
        }
    }

    public static void d(final String tag, final String msg, final Throwable t) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.d(tag, RAW_SYSTEM_LOG_PREFIX + msg, t);
            else
                logger.d(tag, msg, t);
        } catch (Throwable t2) {
            android.util.Log.e(TAG, "Exception in d(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + ", " + (null == t ? "null" : t) + "): " + t2);
        }
    }

    public static void i(final String tag, final String msg) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.i(tag, RAW_SYSTEM_LOG_PREFIX + msg);
            else
                logger.i(tag, msg);
        } catch (Throwable t) {
            android.util.Log.e(TAG, "Exception in i(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + "): " + t);
        }
    }

    public static void i(final String tag, final String msg, final Throwable t) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.i(tag, RAW_SYSTEM_LOG_PREFIX + msg, t);
            else
                logger.i(tag, msg, t);
        } catch (Throwable t2) {
            android.util.Log.e(TAG, "Exception in i(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + ", " + (null == t ? "null" : t) + "): " + t2);
        }
    }

    /**
     * Warning variants mirror v/d/i, plus one that logs only a Throwable.
     */
    public static void w(final String tag, final String msg) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.w(tag, RAW_SYSTEM_LOG_PREFIX + msg);
            else
                logger.w(tag, msg);
        } catch (Throwable t) {
            android.util.Log.e(TAG, "Exception in w(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + "): " + t);
        }
    }

    public static void w(final String tag, final String msg, final Throwable t) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.w(tag, RAW_SYSTEM_LOG_PREFIX + msg, t);
            else
                logger.w(tag, msg, t);
        } catch (Throwable t2) {
            android.util.Log.e(TAG, "Exception in w(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + ", " + (null == t ? "null" : t) + "): " + t2);
        }
    }

    /**
     * With no message the fallback text is just the bracketed prefix, "[[System Log Only] ]",
     * followed by the Throwable.
     */
    public static void w(final String tag, final Throwable t) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.w(tag, "[" + RAW_SYSTEM_LOG_PREFIX + "]", t);
            else
                logger.w(tag, t);
        } catch (Throwable t2) {
            android.util.Log.e(TAG, "Exception in w(" + (null == tag ? "null" : tag) + ", " +
                    (null == t ? "null" : t) + "): " + t2);
        }
    }

    /**
     * Error variants reach the error sink list, which in LogManager holds one more sink than the
     * other levels.
     */
    public static void e(final String tag, final String msg) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.e(tag, RAW_SYSTEM_LOG_PREFIX + msg);
            else
                logger.e(tag, msg);
        } catch (Throwable t) {
            android.util.Log.e(TAG, "Exception in e(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + "): " + t);
        }
    }

    public static void e(final String tag, final String msg, final Throwable t) {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null == logger)
                android.util.Log.e(tag, RAW_SYSTEM_LOG_PREFIX + msg, t);
            else
                logger.e(tag, msg, t);
        } catch (Throwable t2) {
            android.util.Log.e(TAG, "Exception in e(" + (null == tag ? "null" : tag) + ", " +
                    (null == msg ? "null" : msg) + ", " + (null == t ? "null" : t) + "): " + t2);
        }
    }

    /**
     * Logs the stacktrace coming from Native-side while wrapping it into a Throwable.
     */
    public static void e(final String tag, final String msg, final String trace, final int errorLine, final String pathToSourceFile, final String method) {
        // Any failure while building or logging the Throwable falls to the catch below instead of
        // reaching native callers.
        try {
            // The backtrace goes out first as a separate warning, so it comes before the error
            // entry; null or empty traces are skipped.
            if (null != trace && !trace.isEmpty())
                w(tag, "Backtrace for the following error message:\n" + trace);
            // Wrapping the native location in a Throwable lets sinks that accept a Throwable
            // record the file, line and method.
            e(tag, msg, new FakeThrowable(msg, errorLine, pathToSourceFile, method));
        } catch (Throwable t) {
            // Fallback retry without a Throwable; that call has its own catch-all, so this line
            // cannot throw.
            e(tag, msg + "\nAlso, an exception has occured while logging with a throwable: " + t);
        }
    }

    /**
     * Throwable whose stacktrace is a single frame built from the given native error data.
     */
    private static class FakeThrowable extends Throwable {

        /**
         * Returned by the getMessage overrides, because the superclass is built without a message.
         */
        private final String mMsg;
        /**
         * Always one element, fixed at construction.
         */
        private final StackTraceElement[] mCallstack;

        public FakeThrowable(final String msg, final int errorLine, final String file, final String method) {
            mMsg = msg;
            mCallstack = new StackTraceElement[1];
            final String fileBaseName = (null != file && !file.isEmpty()) ? new File(file).getName() : "NativeApp";
            final String nonemptyMethod = (null == method || method.isEmpty()) ? "unknown" : method;
            final String fileFullPath = (null == file || file.isEmpty()) ? null : file;
            // The base name takes the declaring-class slot of StackTraceElement and the full path
            // takes the file-name slot.
            mCallstack[0] = new StackTraceElement(fileBaseName, nonemptyMethod, fileFullPath, errorLine);
        }

        /**
         * Needed because the implicit super() call leaves Throwable's own message null.
         */
        @Override
        public final String getMessage() {
            return mMsg;
        }

        @Override
        public final String getLocalizedMessage() {
            return mMsg;
        }

        @Override
        public final StackTraceElement[] getStackTrace() {
            // Callers that read getStackTrace see only the native frame, not the Java stack where
            // this object was created.
            return mCallstack;
        }
    };

    /**
     * Before init this is a silent no-op; nothing is flushed and nothing is logged.
     */
    public static void flush() {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null != logger)
                logger.flush();
        } catch (Throwable t2) {
            android.util.Log.e(TAG, "Exception in flush: " + t2);
        }
    }

    /**
     * Like flush, it does nothing until LogManager exists; only the manager's delete sinks do the
     * work.
     */
    public static void deleteOldLogs() {
        try {
            final LogManager logger = LogManager.getInstance();
            if (null != logger)
                logger.deleteOldLogs();
        } catch (Throwable t2) {
            android.util.Log.e(TAG, "Exception in deleteOldLogs: " + t2);
        }
    }
}
