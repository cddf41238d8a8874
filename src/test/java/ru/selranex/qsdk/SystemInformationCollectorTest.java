/*
 * Checks the device and process facts reported by SystemInformationCollector, ProcessInfo and
 * ApiAvailability. These are the rounded memory size, the process name, whether the store app and
 * Play services are present (judged from installed packages), the services version code, and that
 * both advertising id lookups give null here.
 */
package ru.selranex.qsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemInformationCollectorTest {
    @Test
    public void deviceAndProcessFactsAndServiceAvailability() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Worked numbers: 5L << 29 is 2.5 GiB (2,684,354,560 bytes), and one byte more is expected
        // as "3 GB". 3L << 29 below is exactly 1.5 GiB and is expected as "1.5 GB".
        memory.totalMem = (5L << 29) + 1;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals("3 GB", SystemInformationCollector.getMemorySizeRoundedGb(app));
        assertEquals("1.5 GB", SystemInformationCollector.getMemorySizeRoundedGb(3L << 29));
        assertEquals(app.getPackageName(), ProcessInfo.getProcessName(app));
        // Robolectric runs the app in its main process, whose name equals the package name, so it
        // is not the service process.
        assertFalse(ProcessInfo.isInServiceProcess(app));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // The store package is given this named activity, and with it isGooglePlayInstalled is
        // expected to return true.
        ActivityInfo browser = new ActivityInfo();
        browser.name = "com.android.vending.AssetBrowserActivity";
        store.activities = new ActivityInfo[] {browser};
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.setLongVersionCode(240915);
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).installPackage(gms);
        assertTrue(SystemInformationCollector.isGooglePlayInstalled(app));
        assertTrue(ApiAvailability.isGooglePlayServicesAvailable(app));
        // gmsPackageVersionCode returns the version code set on the installed services package.
        assertEquals(240915, SystemInformationCollector.gmsPackageVersionCode(app, false));
        // Neither host gives an advertising id here.
        assertNull(AdvertisementInfoGMS.getAdvertisingIdInfo(app));
        // Build.MANUFACTURER is set through reflection before the second lookup, which also
        // returns null.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        assertNull(AdvertisementInfoHMS.getAdvertisingIdInfo(app));
    }
}
