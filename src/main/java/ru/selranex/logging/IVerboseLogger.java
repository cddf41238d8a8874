/*
 * Verbose-level logging contract: a tag and message, optionally with a throwable.
 */
package ru.selranex.logging;

interface IVerboseLogger {
    void v(String tag, String msg);

    void v(String tag, String msg, Throwable tr);
}
