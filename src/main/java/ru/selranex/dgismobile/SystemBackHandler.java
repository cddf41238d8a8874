package ru.selranex.dgismobile;

/**
 * Registered with GrymMobileActivity.registerSystemBackHandler; handlers are asked in registration
 * order.
 */
public interface SystemBackHandler {
    /**
     * Returns true when the handler consumed the event, so the remaining handlers are not asked.
     */
    boolean handleBackPressed();
}
