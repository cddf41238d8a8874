/*
 * Static helpers, imported wholesale by the updater tests, that put the Robolectric device into a
 * known state. They cover the app's files, the v4.options file read through V4options, the active
 * network and its capabilities, the sticky battery broadcast and the queue of started services.
 * Any write to the options file must be followed by V4options.forget, so that the next read sees
 * it; options() does both steps in that order. goodDevice combines network, battery and options
 * into a single call.
 */
package ru.selranex.dgismobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.selranex.qsdk.V4options;

/** The device the updater tests run on: options file, network, battery, a fresh process. */
public final class UpdaterHost {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: options re-read, jobs not yet scheduled; no battery optimisation. */
    public static void freshProcess() {
        V4options.forget();
        // The field is private and static, so it is reset by reflection; otherwise its value would
        // outlive the test that set it.
        ReflectionHelpers.setStaticField(UpdateJobService.class, "sScheduleJobRun", false);
        // Every test starts with the app exempt from battery optimisation, so that condition never
        // blocks a run.
        shadowOf(app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    public static void write(File file, String text) throws IOException {
        // FileWriter replaces the file rather than appending to it, and try-with-resources closes
        // the writer so the text is on disk before anyone reads it.
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    public static void options(String text) throws IOException {
        // The options file sits at the root of the app's external files directory.
        write(new File(app().getExternalFilesDir(null), "v4.options"), text);
        V4options.forget();
    }

    public static void battery(int percent) {
        // The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED still
        // receives it; the scale is 100, so battery(100) gives a level of 100 out of 100.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Makes Wi-Fi or mobile the active, connected network. */
    public static void network(boolean wifi, boolean roaming) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(cm).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        // A roaming network is modelled by leaving out NOT_ROAMING; nothing is added for it.
        if (!roaming) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        }
        // The capabilities are attached to whatever network is active now, so code that reads the
        // active network's capabilities sees them.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Wi-Fi, a full battery and every hour a night hour: checkAndRun lets the updater start. */
    public static void goodDevice() throws IOException {
        network(true, false);
        battery(100);
        options("--updater_night_hours_end=24");
    }

    /** The next start of the given service, other starts skipped; null if none. */
    public static Intent started(Class<?> service) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so skipped starts are consumed,
        // and a class that matches nothing empties the queue.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }
}
