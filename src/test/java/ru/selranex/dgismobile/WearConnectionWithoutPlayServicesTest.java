/*
 * With no Play services package passed to launch, the engine's watch-connection callback must
 * receive pointer 42, "Wear OS" and false for both flags.
 */
package ru.selranex.dgismobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A class of its own: the Wear OS API state is kept per process. */
@RunWith(RobolectricTestRunner.class)
public class WearConnectionWithoutPlayServicesTest {
    private final NavigationTestHost host = new NavigationTestHost();

    @Test
    public void engineHearsThatNoWatchIsNear() {
        GrymMobileActivity activity = host.launch();
        activity.setActivityUtilPtr(42);
        activity.removeJavaSplash();
        host.engineCalled("GrymMobileActivity.nativeWatchConnectionUpdate", 42L, "Wear OS", false, false);
    }
}
