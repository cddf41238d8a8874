package ru.selranex.logging;

import android.content.Context;

import java.lang.ref.WeakReference;

import ru.selranex.qsdk.DebugNotification;
import ru.selranex.qsdk.V4options;
import ru.selranex.urbi.R;

// This logger shows a notification in notification tray in case of an error message,
// if 'devMode' is true.
//
// This logger only handles 'e' messages, ignoring all others.

class ErrorNotificationLogger implements IErrorLogger {
    /**
     * A weak reference lets the Context be collected, so this logger does not keep it alive.
     */
    ErrorNotificationLogger(Context context)
    {
        mContext = new WeakReference<>(context);
    }

    @Override
    public void e(String tag, String msg) {
        e(tag, msg, null);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        try {
            // The count grows before any early return, so the shown number includes errors logged
            // while notifications could not be shown.
            ++mErrorCount;
            if (mContext == null) { return; }

            Context ctx = mContext.get();
            if (ctx == null) { return; }

            // devMode is read once and cached. Later option changes take effect only in a new
            // logger.
            if (mShowNotifications == null)
            {
                mShowNotifications = V4options.devMode(ctx);
            }

            if (!mShowNotifications) { return; }

            // Format message string for displaying in notification bar
            if (mMessageTemplateCache == null) {
                mMessageTemplateCache = ctx.getResources().getString(R.string.java_debug_notification_msg);
            }
            // For example, with a count of 3 every "%n" in the template becomes "3".
            String text = mMessageTemplateCache.replace("%n", String.valueOf(mErrorCount));

            // The same key is used on every call, so one notification is updated with the running
            // count.
            DebugNotification.setText(ctx, "ERRORCOUNT", text);
        } catch (Throwable e) {
            android.util.Log.e(TAG, "Failed to call 'e': ", e);
        }
    }

    private WeakReference<Context> mContext = null;
    private Boolean mShowNotifications = null;
    private long mErrorCount = 0;
    private String mMessageTemplateCache = null;

    private static final String TAG = "Grym/ErrorCatLogger";
}
