/*
 * Subclasses Qt's QtActivityDelegate without changing any behaviour, giving GrymActivityLoader a
 * type of its own to create.
 */
package ru.selranex.dgismobile;

import org.qtproject.qt5.android.QtActivityDelegate;

/**
 * The delegate created by GrymActivityLoader. The activity adds the map view through the inherited
 * addView(View, int, ViewGroup.LayoutParams).
 */
public class GrymActivityDelegate extends QtActivityDelegate {

    public GrymActivityDelegate() {
        super();
    }
}
