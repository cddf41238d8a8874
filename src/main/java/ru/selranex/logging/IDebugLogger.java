/*
 * Debug-level logging contract: a tag and message, optionally with a throwable.
 */
package ru.selranex.logging;

interface IDebugLogger {
    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);
}
