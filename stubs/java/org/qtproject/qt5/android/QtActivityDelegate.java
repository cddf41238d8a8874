// Stand-in for Qt for Android's org.qtproject.qt5.android.QtActivityDelegate: holds the activity's content layout.
package org.qtproject.qt5.android;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QtActivityDelegate
{
    private static final String TAG = "StandIn";

    /**
     * A plain FrameLayout, where Qt's delegate holds its own QtLayout.
     */
    private FrameLayout m_layout;

    public QtActivityDelegate()
    {
    }

    /** Wiring for QtActivityLoader: the delegate's layout becomes the activity's content view. */
    public void attach(Activity activity)
    {
        m_layout = new FrameLayout(activity);
        activity.setContentView(m_layout);
        QtNative.setActivityDelegate(this);
        Log.i(TAG, "QtActivityDelegate: attached to " + activity);
    }

    public void addView(View view, int index, ViewGroup.LayoutParams layoutParams)
    {
        m_layout.addView(view, index, layoutParams);
    }
}
