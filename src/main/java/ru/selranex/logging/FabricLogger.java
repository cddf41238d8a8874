/*
 * Each message becomes one string built from the level's toString, a slash, the tag, a space and
 * the message; the throwable overloads then send the throwable as a separate call after the text.
 * Error messages go through logError, while every other level uses log, so the receiving side can
 * tell errors apart from ordinary breadcrumbs. No level is filtered out here.
 */
package ru.selranex.logging;

import ru.selranex.statistic.FabricProvider;

// Passes any message to FabricProvider, also reporting the Throwable object if one is given.

class FabricLogger implements IVerboseLogger, IDebugLogger, IInfoLogger, IWarningLogger, IErrorLogger {
    @Override
    public void v(String tag, String msg) {
        FabricProvider.log(LogLevel.V.toString() + "/" + tag + " " + msg);
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        FabricProvider.log(LogLevel.V.toString() + "/" + tag + " " + msg);
        FabricProvider.logException(tr);
    }

    @Override
    public void d(String tag, String msg) {
        FabricProvider.log(LogLevel.D.toString() + "/" + tag + " " + msg);
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        FabricProvider.log(LogLevel.D.toString() + "/" + tag + " " + msg);
        FabricProvider.logException(tr);
    }

    @Override
    public void i(String tag, String msg) {
        FabricProvider.log(LogLevel.I.toString() + "/" + tag + " " + msg);
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        FabricProvider.log(LogLevel.I.toString() + "/" + tag + " " + msg);
        FabricProvider.logException(tr);
    }

    @Override
    public void w(String tag, String msg) {
        FabricProvider.log(LogLevel.W.toString() + "/" + tag + " " + msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        FabricProvider.log(LogLevel.W.toString() + "/" + tag + " " + msg);
        FabricProvider.logException(tr);
    }

    @Override
    public void w(String tag, Throwable tr) {
        // No message text exists for this overload, so the string ends right after the tag.
        FabricProvider.log(LogLevel.W.toString() + "/" + tag);
        FabricProvider.logException(tr);
    }

    @Override
    public void e(String tag, String msg) {
        // Errors use logError instead of log, unlike the other levels.
        FabricProvider.logError(LogLevel.E.toString() + "/" + tag + " " + msg);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        FabricProvider.logError(LogLevel.E.toString() + "/" + tag + " " + msg);
        FabricProvider.logException(tr);
    }
}
