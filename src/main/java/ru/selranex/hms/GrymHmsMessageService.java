/*
 * Disabled push-messaging stub: never enabled, updating the token does nothing, and the token is
 * always empty.
 */
package ru.selranex.hms;

import android.content.Context;

public class GrymHmsMessageService {

    public static boolean enabled(Context context) {
        return false;
    }

    public static void updateCurrentToken(Context context) {}
    public static String getCurrentPushToken(Context context) {return "";}
    private static final String TAG = "Grym/HmsMessaging";

}
