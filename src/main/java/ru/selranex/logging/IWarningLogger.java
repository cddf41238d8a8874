/*
 * Warning-level logging contract; unlike the others, it also accepts a throwable without a
 * message.
 */
package ru.selranex.logging;

interface IWarningLogger {
    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void w(String tag, Throwable tr);
}
