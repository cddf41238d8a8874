// Stand-in for the AppsFlyer SDK's AppsFlyerLib: calls are recorded, nothing is sent.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import standin.Calls;

public class AppsFlyerLib {
    private static final String TAG = "StandIn";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "AppsFlyerLib.init");
        Calls.record("AppsFlyerLib.init", devKey, listener, context);
        return this;
    }

    public void setAndroidIdData(String androidId) {
        Log.i(TAG, "AppsFlyerLib.setAndroidIdData " + androidId);
        Calls.record("AppsFlyerLib.setAndroidIdData", androidId);
    }

    public void start(Context context, String devKey) {
        Log.i(TAG, "AppsFlyerLib.start");
        Calls.record("AppsFlyerLib.start", context, devKey);
    }

    public void setOutOfStore(String storeName) {
        Log.i(TAG, "AppsFlyerLib.setOutOfStore " + storeName);
        Calls.record("AppsFlyerLib.setOutOfStore", storeName);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "AppsFlyerLib.logEvent " + eventName + " " + eventValues);
        Calls.record("AppsFlyerLib.logEvent", context, eventName,
                eventValues != null ? new HashMap<>(eventValues) : null);
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "AppsFlyerLib.updateServerUninstallToken");
        Calls.record("AppsFlyerLib.updateServerUninstallToken", context, token);
    }

    public void anonymizeUser(boolean anonymize) {
        Log.i(TAG, "AppsFlyerLib.anonymizeUser " + anonymize);
        Calls.record("AppsFlyerLib.anonymizeUser", anonymize);
    }

    /**
     * Records the flag only. In the SDK, stop(true) halts tracking and stop(false) resumes it.
     */
    public void stop(boolean stop, Context context) {
        Log.i(TAG, "AppsFlyerLib.stop " + stop);
        Calls.record("AppsFlyerLib.stop", stop, context);
    }
}
