/*
 * Robolectric test that feeds DeviceState a fake active network and a sticky battery broadcast,
 * then checks what it reports. The shadow ConnectivityManager first exposes a connected mobile
 * network with cellular transport. The same capabilities object is then switched to Wi-Fi with the
 * not-roaming capability. Each state is registered again with setNetworkCapabilities before its
 * assertions, so the later checks see the changed object.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    @Test
    public void networkAndBatteryStateComeFromTheSystem() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(DeviceState.isAnyInternetConnected(app));
        // Cellular transport counts as connected but not as broad, and without
        // NET_CAPABILITY_NOT_ROAMING the device is reported as roaming.
        assertFalse(DeviceState.isBroadInternetConnected(app));
        assertTrue(DeviceState.isRoaming(app));

        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(DeviceState.isBroadInternetConnected(app));
        assertFalse(DeviceState.isRoaming(app));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // The battery is at 20 of a scale of 50, which is 40 percent, so a threshold of 40 passes
        // and 41 fails.
        assertTrue(DeviceState.hasPower(app, 40));
        assertFalse(DeviceState.hasPower(app, 41));
    }
}
