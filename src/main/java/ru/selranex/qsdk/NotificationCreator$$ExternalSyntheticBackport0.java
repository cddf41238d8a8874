/*
 * Declares an empty final class that has no fields or methods.
 */
package ru.selranex.qsdk;

public final class NotificationCreator$$ExternalSyntheticBackport0 {
}
