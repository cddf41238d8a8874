/*
 * Keeps the current GrymMobileActivity in a static weak reference that each setActivity call
 * replaces.
 */
package ru.selranex.dgismobile;

import java.lang.ref.WeakReference;

/**
 * What the controller does with the activity cannot be determined from the code. It only keeps a
 * weak reference, which never throws and never keeps a destroyed activity alive.
 */
public final class ShutdownController {

    /**
     * volatile so a reference set on one thread is seen by others without locking.
     */
    private static volatile WeakReference<GrymMobileActivity> sActivity = null;

    //this class is not meant to be instantiated
    private ShutdownController() {}

    public static void setActivity(GrymMobileActivity activity) {
        sActivity = new WeakReference<>(activity);
    }
}
