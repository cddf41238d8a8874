/*
 * Hooks into Qt's activity loading: the loader asks createDelegate for the delegate that drives
 * the activity, and this override returns a GrymActivityDelegate.
 */
package ru.selranex.dgismobile;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.bindings.QtActivityLoader;

/**
 * Makes Qt use GrymActivityDelegate, so createMapSurfaceView can add the map view to its layout.
 */
public class GrymActivityLoader extends QtActivityLoader {

    /**
     * Takes the concrete GrymMobileActivity, so only that activity can use this loader.
     */
    public GrymActivityLoader(GrymMobileActivity activity) {
        super(activity);
    }

    @Override
    protected QtActivityDelegate createDelegate() {
        return new GrymActivityDelegate();
    }
}
