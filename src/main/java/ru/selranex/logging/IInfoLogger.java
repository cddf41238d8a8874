/*
 * Info-level logging contract: a tag and message, optionally with a throwable.
 */
package ru.selranex.logging;

interface IInfoLogger {
    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);
}
