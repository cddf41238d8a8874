// Stand-in for Qt for Android's org.qtproject.qt5.android.QtNative: knows the attached activity delegate.
package org.qtproject.qt5.android;

public class QtNative
{
    private static volatile QtActivityDelegate m_activityDelegate = null;

    public static QtActivityDelegate activityDelegate()
    {
        return m_activityDelegate;
    }

    static void setActivityDelegate(QtActivityDelegate delegate)
    {
        m_activityDelegate = delegate;
    }
}
