/*
 * Checks that HmsLocationProvider.isAvailable returns true once a package named com.huawei.hwid is
 * installed in Robolectric's package manager. The activity is only built, not set up, because only
 * its package manager is used.
 */
package ru.selranex.hms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HmsAvailabilityTest {
    @Test
    public void hmsCoreInstalledMakesTheLocationProviderAvailable() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(activity.getPackageManager()).installPackage(hms);
        assertTrue(HmsLocationProvider.isAvailable(activity, true));
    }
}
