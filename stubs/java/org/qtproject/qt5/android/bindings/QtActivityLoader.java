// Stand-in for Qt for Android's org.qtproject.qt5.android.bindings.QtActivityLoader: loads the engine and attaches the delegate.
package org.qtproject.qt5.android.bindings;

import android.util.Log;

import org.qtproject.qt5.android.QtActivityDelegate;

public class QtActivityLoader
{
    private static final String TAG = "StandIn";
    private static final String ENGINE_LIBRARY = "v4android_arm64-v8a";

    private final QtActivity m_activity;

    public QtActivityLoader(QtActivity activity)
    {
        m_activity = activity;
    }

    protected QtActivityDelegate createDelegate()
    {
        return new QtActivityDelegate();
    }

    void onCreate()
    {
        try
        {
            // Loads one fixed library, while Qt's loader reads the list of libraries to load from
            // the activity's metadata.
            System.loadLibrary(ENGINE_LIBRARY);
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.w(TAG, "QtActivityLoader: cannot load " + ENGINE_LIBRARY + ": " + e);
        }
        createDelegate().attach(m_activity);
    }
}
