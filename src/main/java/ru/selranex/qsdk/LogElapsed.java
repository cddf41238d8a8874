/*
 * Times a named operation from construction and logs elapsed milliseconds per phase or at the end;
 * neither call resets the start time.
 */
package ru.selranex.qsdk;

import ru.selranex.logging.Log;

public class LogElapsed {
    private static final String TAG = "2GIS";
    private String text_ = "";
    private long start_time_nano_ = 0;

    public LogElapsed(String text) {
        text_ = text;
        start_time_nano_ = System.nanoTime();
    }

    public long msPassed() {
        long c = 500000; // 0.5 ms
        // Adding half a millisecond before integer division rounds to the nearest millisecond: 1.4
        // ms gives 1, 1.5 ms gives 2.
        return ((System.nanoTime() - start_time_nano_) + c) / 1000000;
    }

    public void endPhase(String phase) {
        Log.d(TAG, "[Performance] " + text_ + "::" + phase + " " + msPassed() + " ms");
    }

    public void end() {
        Log.d(TAG, "[Performance] " + text_ + " " + msPassed() + " ms");
    }

}
