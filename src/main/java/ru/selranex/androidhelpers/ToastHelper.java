/*
 * Shows a toast from any thread by running it on the main looper, and logs failures instead of
 * throwing them.
 */
package ru.selranex.androidhelpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ru.selranex.logging.Log;

public final class ToastHelper {
    private static final String TAG = "Grym/ToastHelper";

    private ToastHelper() {}

    /**
     * Shows the toast on the main thread, posting there when called from another thread.
     */
    public static void showToast(final Context context, final String text, final int duration) {
        try {
            final Runnable show = new Runnable() {
                @Override
                public void run() {
                    try {
                        // This catch covers failures after a post, when the outer try has already
                        // returned.
                        Toast.makeText(context, text, duration).show();
                    } catch (Throwable e) {
                        Log.e(TAG, "showToast exception: ", e);
                    }
                }
            };
            // Comparing loopers tells whether this is the main thread: there the toast is shown at
            // once, elsewhere it is queued and this method returns before it appears.
            if (Looper.myLooper() == Looper.getMainLooper())
                show.run();
            else
                new Handler(Looper.getMainLooper()).post(show);
        } catch (Throwable e) {
            Log.e(TAG, "showToast exception: ", e);
        }
    }
}
