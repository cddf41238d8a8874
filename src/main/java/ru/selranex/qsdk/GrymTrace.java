/*
 * Keeps system trace begin and end calls balanced per thread. beginSection trims the name and
 * raises a thread-local counter after Trace.beginSection succeeds. endSection calls
 * Trace.endSection only while that counter is positive. Both methods swallow every throwable.
 */
package ru.selranex.qsdk;

import android.os.Trace;

/**
 * Wraps android.os.Trace sections. Calls may be unbalanced: an end without a matching begin on the
 * same thread does nothing, so a finally block can always end its section.
 */
public final class GrymTrace {
    // android.os.Trace rejects longer section names.
    private static final int MAX_NAME_LENGTH = 127;

    // Trace sections nest per thread, so the open count is kept per thread too.
    private static final ThreadLocal<int[]> sDepth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            // A one-element array lets the counter change in place without calling set() again.
            return new int[1];
        }
    };

    private GrymTrace() {}

    public static void beginSection(String name) {
        try {
            // Example: a null name is traced as "null", and a 200-character name is cut to its
            // first 127 characters.
            String section = (name == null) ? "null" : name;
            if (section.length() > MAX_NAME_LENGTH)
                section = section.substring(0, MAX_NAME_LENGTH);
            Trace.beginSection(section);
            // The count rises only after Trace.beginSection returns, so a throw there leaves
            // nothing for endSection to close.
            sDepth.get()[0]++;
        } catch (Throwable t) {
            // Tracing never affects the caller, and it is not logged.
        }
    }

    public static void endSection() {
        try {
            final int[] depth = sDepth.get();
            if (depth[0] <= 0)
                return;
            depth[0]--;
            Trace.endSection();
        } catch (Throwable t) {
            // Tracing never affects the caller, and it is not logged.
        }
    }
}
