/*
 * Contract for a single argument-free call that flushes pending log output.
 */
package ru.selranex.logging;

interface IFlush {
    void flush();
}
