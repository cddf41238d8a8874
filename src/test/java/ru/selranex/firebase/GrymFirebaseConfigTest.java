/*
 * Checks GrymFirebaseConfig.getString with the Play services package installed. A key missing from
 * the defaults must read as an empty string, and after the main looper runs the pending fetch,
 * remote config must report a successful last fetch.
 */
package ru.selranex.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrymFirebaseConfigTest {
    @Test
    public void valuesComeFromTheDefaultsAfterTheFetch() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Registers the Play services package so that code checking for it finds it installed.
        shadowOf(app.getPackageManager()).installPackage(gms);

        // The defaults XML holds no key, so any key reads as "" rather than null (no config).
        assertEquals("", GrymFirebaseConfig.getString(app, "any_key"));
        // The fetch finishes only when the main looper runs the work it posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS,
                FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus());
    }
}
