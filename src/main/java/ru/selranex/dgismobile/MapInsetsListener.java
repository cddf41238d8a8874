package ru.selranex.dgismobile;

/**
 * Implemented by the owner of a MapSurfaceView to follow system window insets.
 */
interface MapInsetsListener {
    // Called when the window insets of the map surface change; receives the top and bottom insets.
    void onInsetsChanged(int top, int bottom);
}
