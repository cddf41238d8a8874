/*
 * Error-level logging contract: a tag and message, optionally with a throwable.
 */
package ru.selranex.logging;

interface IErrorLogger {
    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);
}
