/*
 * Shared host for the navigation notification tests. It installs device packages, launches the
 * activity as the launcher does, and plays the system's part by delivering queued KeepaliveService
 * starts. It also waits for engine calls by pumping the main looper, and it drains started
 * activities so that each lookup sees only new ones.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Calls;

/** The hosts of the navigation notification tests: device packages, started components. */
public final class NavigationTestHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first delivery; after that every later start goes to this same service
     * instance.
     */
    ServiceController<KeepaliveService> keepalive;

    /** Installs the packages and launches the activity as the launcher does. */
    public GrymMobileActivity launch(String... packages) {
        // Each name becomes an installed package so that package manager lookups, such as the one
        // for Play services, find it.
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        GrymMobileActivity activity = Robolectric.buildActivity(GrymMobileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Drains the activities started during setup, so the test's first nextActivity call
        // returns only what it caused.
        while (nextActivity() != null) {
        }
        return activity;
    }

    /** The engine's extras of a navigation notification with a background and a foreground button. */
    public static Map<String, String> navigationExtras() {
        Map<String, String> map = new HashMap<>();
        map.put("Title", "Turn left");
        map.put("WearableVisibility", "normal");
        map.put("WearableText", "Turn left");
        map.put("Button0Caption", "Mute");
        map.put("Button0Id", "mute");
        map.put("Button1Caption", "Open");
        map.put("Button1Id", "open");
        map.put("Button1Foreground", "1");
        return map;
    }

    /** Waits for the engine to record this call. */
    public void engineCalled(String method, Object... args) {
        // Argument arrays are compared element by element against every recorded call to the
        // method.
        await(() -> Calls.of(method).stream().anyMatch(a -> Arrays.equals(a, args)));
    }

    public void await(BooleanSupplier condition) {
        // At most 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s, give
        // background threads time to record the call; the final assertion then fails if the
        // condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Delivers the next start of KeepaliveService as the system would, creating it the first time. */
    public void deliverKeepalive() {
        Intent intent;
        // Skips queued starts of other services; a KeepaliveService start must already be queued,
        // because an empty queue yields null here.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(KeepaliveService.class.getName()));
        // The service is created only once, so its state carries over between starts, the same way
        // a running service keeps it.
        if (keepalive == null)
            keepalive = Robolectric.buildService(KeepaliveService.class, intent).create();
        keepalive.withIntent(intent).startCommand(0, 1);
    }

    public Intent nextActivity() {
        // Idling first runs the posted work that may start an activity.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
