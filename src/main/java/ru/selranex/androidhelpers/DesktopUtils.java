/*
 * Opens the system app-details settings page for this app from an activity and logs any failure
 * instead of throwing.
 */
package ru.selranex.androidhelpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import ru.selranex.logging.Log;

public final class DesktopUtils {
    private static final String TAG = "Grym/DesktopUtils";

    private DesktopUtils() {}

    /**
     * Opens the system details screen of this app. Failures are only logged, because the caller
     * exits right after.
     */
    public static void showApplicationSettings(Activity activity) {
        try {
            // Uri.fromParts builds a package URI from the activity's package name, which selects
            // the details page of this app.
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            // NEW_TASK starts the settings page in a task of its own rather than on the activity's
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Throwable e) {
            Log.e(TAG, "showApplicationSettings exception: ", e);
        }
    }
}
