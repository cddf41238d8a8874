/*
 * Five log levels, whose ordinal() runs from 0 for V to 4 for E.
 */
package ru.selranex.logging;

/**
 * The default toString() gives the letter that prefixes each log line.
 */
enum LogLevel {
    V, D, I, W, E
}
