/*
 * Single process-wide logger that sends each call to several sink objects chosen per level. The
 * constructor builds the sinks once and files them into one list per level or operation, and the
 * order of each list is the order of delivery. All level methods are synchronized on the instance,
 * so one message passes through every sink before the next message starts; flush and deleteOldLogs
 * are not synchronized. init must run before getInstance returns anything but null.
 */
package ru.selranex.logging;

import android.content.Context;

import java.util.ArrayList;

/**
 * Logger class which utilizes individual loggers and forwards calls to them
 */
final class LogManager implements IVerboseLogger, IDebugLogger, IInfoLogger,
        IWarningLogger, IErrorLogger, IFlush, IDeleteOldLogs {

    private static final String TAG = "Grym/LogManager";
    /**
     * Volatile so the double-checked locking in init publishes a fully built instance; it stays
     * null until the constructor returns.
     */
    private static volatile LogManager sInstance = null;
    /**
     * Static and volatile so a getInstance call on any thread sees the flag while construction is
     * under way.
     */
    private static volatile boolean mIsInitializingNow = false;

    /**
     * Each list is assigned once in the constructor and only read afterwards.
     */
    private ArrayList<IVerboseLogger> mVerboseLoggers = null;
    private ArrayList<IDebugLogger> mDebugLoggers = null;
    private ArrayList<IInfoLogger> mInfoLoggers = null;
    private ArrayList<IWarningLogger> mWarningLoggers = null;
    private ArrayList<IErrorLogger> mErrorLoggers = null;
    private ArrayList<IFlush> mFlushLoggers = null;
    private ArrayList<IDeleteOldLogs> mDeleteOldLogsLoggers = null;

    /**
     * Create filling individual loggers.
     */
    private LogManager(final Context context) {
        // Each sink instance is shared across the level lists, so one object handles all levels it
        // is added to.
        final AndroidLogLogger androidLogLogger = new AndroidLogLogger();
        final FabricLogger fabricLogger = new FabricLogger();

        //submit errors and exceptions only
        final ErrorNotificationLogger errorNotificationLogger = new ErrorNotificationLogger(context);

        final FileLogger fileLogger = new FileLogger(context);

        // Double-brace initialization builds an anonymous ArrayList subclass; the adds run in
        // order, so delivery order is platform log, then Fabric, then file.
        mVerboseLoggers = new ArrayList<IVerboseLogger>() {{
            add(androidLogLogger);
            if (null != fabricLogger)
                add(fabricLogger);
            add(fileLogger);
        }};
        mDebugLoggers = new ArrayList<IDebugLogger>() {{
            add(androidLogLogger);
            if (null != fabricLogger)
                add(fabricLogger);
            add(fileLogger);
        }};
        mInfoLoggers = new ArrayList<IInfoLogger>() {{
            add(androidLogLogger);
            if (null != fabricLogger)
                add(fabricLogger);
            add(fileLogger);
        }};
        mWarningLoggers = new ArrayList<IWarningLogger>() {{
            add(androidLogLogger);
            if (null != fabricLogger)
                add(fabricLogger);
            add(fileLogger);
        }};
        // Only the error list holds the notification sink, placed before the file sink.
        mErrorLoggers = new ArrayList<IErrorLogger>() {{
            add(androidLogLogger);
            if (null != fabricLogger)
                add(fabricLogger);
            add(errorNotificationLogger);
            add(fileLogger);
        }};
        // Only the file sink takes part in flushing and deleting old logs.
        mFlushLoggers = new ArrayList<IFlush>() {{
            add(fileLogger);
        }};
        mDeleteOldLogsLoggers = new ArrayList<IDeleteOldLogs>() {{
            add(fileLogger);
        }};
    }

    public static void init(final Context context) {
        // Checked outside the lock, so a second call only logs this error; the inner check then
        // skips construction, and the first Context is kept.
        if(null != sInstance) {
            android.util.Log.e(TAG, "Double init!");
        }
        if (null == sInstance) {
            synchronized (LogManager.class) {
                if (null == sInstance) {
                    // suppresses the "before init" error while loggers are being created
                    mIsInitializingNow = true;
                    // If the constructor throws, sInstance stays null and the exception reaches
                    // Log.init's catch.
                    sInstance = new LogManager(context);
                    mIsInitializingNow = false;
                }
            }
        }
    }

    public static LogManager getInstance() {
        // Returns null before init; Log tests for that and falls back to the platform log.
        if (null == sInstance && !mIsInitializingNow) {
            android.util.Log.e(TAG, "getInstance called before init!");
        }
        return sInstance;
    }

    /**
     * See Log.v()
     */
    @Override
    public synchronized void v(final String tag, final String msg) {
        // An exception from one sink ends the loop, so the sinks after it miss that message; Log's
        // catch-all keeps the exception from the caller.
        for (IVerboseLogger logger : mVerboseLoggers) {
            logger.v(tag, msg);
        }
    }

    /**
     * See Log.v()
     */
    @Override
    public synchronized void v(final String tag, final String msg, final Throwable t) {
        for (IVerboseLogger logger : mVerboseLoggers) {
            logger.v(tag, msg, t);
        }
    }

    /**
     * See Log.d()
     */
    @Override
    public synchronized void d(final String tag, final String msg) {
        for (IDebugLogger logger : mDebugLoggers) {
            logger.d(tag, msg);
        }
    }

    /**
     * See Log.d()
     */
    @Override
    public synchronized void d(final String tag, final String msg, final Throwable t) {
        for (IDebugLogger logger : mDebugLoggers) {
            logger.d(tag, msg, t);
        }
    }

    /**
     * See Log.i()
     */
    @Override
    public synchronized void i(final String tag, final String msg) {
        for (IInfoLogger logger : mInfoLoggers) {
            logger.i(tag, msg);
        }
    }

    /**
     * See Log.i()
     */
    @Override
    public synchronized void i(final String tag, final String msg, final Throwable t) {
        for (IInfoLogger logger : mInfoLoggers) {
            logger.i(tag, msg, t);
        }
    }

    /**
     * See Log.w()
     */
    @Override
    public synchronized void w(final String tag, final String msg) {
        for (IWarningLogger logger : mWarningLoggers) {
            logger.w(tag, msg);
        }
    }

    /**
     * See Log.w()
     */
    @Override
    public synchronized void w(final String tag, final String msg, final Throwable t) {
        for (IWarningLogger logger : mWarningLoggers) {
            logger.w(tag, msg, t);
        }
    }

    /**
     * See Log.w()
     */
    @Override
    public synchronized void w(final String tag, final Throwable t) {
        for (IWarningLogger logger : mWarningLoggers) {
            logger.w(tag, t);
        }
    }

    /**
     * See Log.e()
     */
    @Override
    public synchronized void e(final String tag, final String msg) {
        for (IErrorLogger logger : mErrorLoggers) {
            logger.e(tag, msg);
        }
    }

    /**
     * See Log.e()
     */
    @Override
    public synchronized void e(final String tag, final String msg, final Throwable t) {
        for (IErrorLogger logger : mErrorLoggers) {
            logger.e(tag, msg, t);
        }
    }

    /**
     * Not synchronized, so it can run at the same time as a level method that is writing to the
     * same file sink.
     */
    @Override
    public void flush() {
        for (IFlush logger : mFlushLoggers) {
            logger.flush();
        }
    }

    @Override
    public void deleteOldLogs() {
        // Goes through the same single file sink as flush, so both depend on the same object.
        for (IDeleteOldLogs logger : mDeleteOldLogsLoggers) {
            logger.deleteOldLogs();
        }
    }
}
