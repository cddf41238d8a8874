// Stand-in for Qt for Android's org.qtproject.qt5.android.bindings.QtActivity: no Qt app starts.
package org.qtproject.qt5.android.bindings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Extends FragmentActivity, where Qt's QtActivity extends plain Activity.
 */
public class QtActivity extends FragmentActivity
{
    // Subclasses may replace the loader in their constructor, before onCreate runs.
    protected QtActivityLoader m_loader = new QtActivityLoader(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_loader.onCreate();
    }
}
