// Stand-in for Qt for Android's org.qtproject.qt5.android.QtSurface: never created here, only tested with instanceof.
package org.qtproject.qt5.android;

import android.content.Context;
import android.view.SurfaceView;

public class QtSurface extends SurfaceView
{
    /**
     * Takes only a context, while Qt's QtSurface constructor also takes an id, an on-top flag and
     * an image depth.
     */
    public QtSurface(Context context)
    {
        super(context);
    }
}
