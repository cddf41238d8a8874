/*
 * Passes info messages straight to ru.selranex.logging.Log.i with the same tag and text.
 */
package ru.selranex.androidhelpers;

/**
 * Forwards to ru.selranex.logging.Log, the only class that should be used to log.
 */
public final class Log {

    //this class is not meant to be instantiated
    private Log() {}

    public static void i(final String tag, final String msg) {
        ru.selranex.logging.Log.i(tag, msg);
    }
}
