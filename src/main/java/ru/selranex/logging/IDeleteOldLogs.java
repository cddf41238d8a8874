/*
 * Contract for a single argument-free call that removes old logs.
 */
package ru.selranex.logging;

interface IDeleteOldLogs {
    void deleteOldLogs();
}
