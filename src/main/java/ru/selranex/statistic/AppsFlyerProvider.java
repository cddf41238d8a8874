/*
 * Starts the AppsFlyer attribution SDK from an activity and returns a handle that forwards the
 * store name, events, push tokens and tracking consent to the library's singleton. startAppsFlyer
 * must run first. In analytics test mode it sets a static disabled flag that makes setStoreName,
 * trackEvent and updateFcmToken return early, and it returns null instead of a handle. Each method
 * fetches the instance through AppsFlyerLib.getInstance() on every call rather than keeping it.
 * Every public method catches any Throwable and only logs it, so failures never reach the caller.
 */
package ru.selranex.statistic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.V4options;

/**
 * Высокоуровневая обертка вокруг Apps Flyer
 */
public class AppsFlyerProvider {

    private static final String TAG = "Grym/AppsFlyer";
    private static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final String UNINSTALL_TRACKING_FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
    private static final String UNINSTALL_TRACKING_PACKAGE_NAME = "ru.selranex.dgismobile";
    /**
     * Static, so the test-mode decision made in startAppsFlyer is seen by every instance; it is
     * only ever set to true and is never reset for the life of the process.
     */
    private static boolean mIsDisabled = false;

    /** Приватный коструктор */
    private AppsFlyerProvider()
    {
    }

    /**
     * Инициализировать поставщик аналитических событий
     */
    public static AppsFlyerProvider startAppsFlyer(Activity activity)
    {
        // Any Throwable thrown during setup, including from init or start, is logged and ends in
        // the null return at the bottom; no handle is handed out for a half-started library.
        try {
            Application application = activity.getApplication();

            // Если работаем в тестовом режиме,
            // Apps Flyer не должен запускаться.
            if (V4options.contains(application, "--gatest")) {
                Log.w(TAG, "Not starting AppsFlyer for analytics test mode.");
                mIsDisabled = true;
                return null;
            }

            // Опции и колбеки устанавливаются
            // до инциализации AppsflyerTraker
            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
                    for (String attrName : conversionDataMap.keySet())
                        Log.d(TAG, "attribute: " + attrName + " = " + conversionDataMap.get(attrName));
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.w(TAG, "error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionDataMap) {
                    for (String attrName : conversionDataMap.keySet())
                        Log.d(TAG, "attribute: " + attrName + " = " + conversionDataMap.get(attrName));
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.w(TAG, "error onAttributionFailure : " + errorMessage);
                }
            };

            AppsFlyerLib instance = AppsFlyerLib.getInstance();
            // The listener is passed to init, which runs before start, so conversion callbacks are
            // registered by the time tracking begins.
            instance.init(APPSFLYER_DEV_KEY, conversionDataListener, application.getApplicationContext());

            // Передаем AppsFlyer'у Android ID устройства.
            try {
                // Reading ANDROID_ID has its own try block, so a failure here is logged at debug
                // level and start below still runs.
                String androidID = Settings.Secure.getString(application.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                instance.setAndroidIdData(androidID);
            } catch (Throwable t) {
                Log.d(TAG, "startAppsFlyer: failed to get Android Id: " + t);
            }

            // A handle is created only after start returns normally; if start throws, the outer
            // catch logs it and null is returned.
            instance.start(application, APPSFLYER_DEV_KEY);

            return new AppsFlyerProvider();
        } catch (Throwable t) {
            Log.e(TAG, "startAppsFlyer exception: ", t);
        }
        return null;
    }

    /**
     * Установить имя магазина.
     */
    public void setStoreName(Context app, String storeName) {
        try {
            // Set only by startAppsFlyer in test mode; the store name is then logged and dropped.
            if (mIsDisabled) {
                Log.d(TAG, "[Store] trackEvent: AppsFlyer disabled, not setting store name: " + storeName);
                return;
            }

            AppsFlyerLib instance = AppsFlyerLib.getInstance();

            if (instance != null) {
                // setOutOfStore hands the store name to the library unchanged, including null or
                // empty values.
                instance.setOutOfStore(storeName);
                Log.i(TAG, "[Store] Store name has been set to " + storeName);
            } else {
                Log.e(TAG, "[Store] Failed set store name " + storeName + " because AppsFlyer instance is null.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "[Store] Failed set store name " + storeName + ": ", t);
        }
    }

    /**
     * Отправить событие в аналитику.
     */
    public void trackEvent(Context app, String eventName, Map<String, Object> eventParams) {
        try {
            if (mIsDisabled) {
                Log.d(TAG, "trackEvent: AppsFlyer disabled, not sending event: " + eventName);
                return;
            }

            AppsFlyerLib instance = AppsFlyerLib.getInstance();

            if (instance != null) {
                // eventParams goes to the library unchanged; the application context is used
                // instead of the passed context itself.
                instance.logEvent(app.getApplicationContext(), eventName, eventParams);
            } else {
                Log.e(TAG, "Failed to track event " + eventName + " because AppsFlyer instance is null.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to track event " + eventName + ": ", t);
        }
    }

    /**
     * Обновить InstanceID / FCM / Token токен
     */
    public void updateFcmToken(Context context, String token) {
        try {
            if (mIsDisabled) {
                Log.d(TAG, "trackEvent: AppsFlyer disabled, not sending FCM token.");
                return;
            }

            // The uninstall token is sent only from the package whose name equals
            // UNINSTALL_TRACKING_PACKAGE_NAME; any other package returns silently, with nothing
            // logged.
            if (!context.getPackageName().equals(UNINSTALL_TRACKING_PACKAGE_NAME)) {
                 return;
            }

            AppsFlyerLib instance = AppsFlyerLib.getInstance();

            if (instance != null) {
                // The token is registered with the application context for uninstall tracking.
                instance.updateServerUninstallToken(context.getApplicationContext(), token);
            } else {
                Log.e(TAG, "Failed to send FCM token because AppsFlyer instance is null.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to update FCM token: ", t);
        }
    }

    /**
     * Passing false calls anonymizeUser(true) and stop(true), which anonymizes and stops tracking;
     * passing true calls both with false. Unlike the other methods, it does not check mIsDisabled.
     */
    public void setUserTracking(Context context, boolean isEnabled)
    {
        try {
            Log.d(TAG, "setUserTracking " + isEnabled);

            AppsFlyerLib instance = AppsFlyerLib.getInstance();
            if (instance != null) {
                instance.anonymizeUser(!isEnabled);
                instance.stop(!isEnabled, context);
            }
        } catch (Throwable th) {
            Log.e(TAG, "Failed to set user tracking: ", th);
        }
    }
}
