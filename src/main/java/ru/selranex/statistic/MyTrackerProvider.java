/*
 * Starts the MyTracker SDK from an activity and returns a handle that forwards named events with
 * string parameters to it. start sets the user id and tracking options before initTracker. In
 * analytics test mode, start sets a static flag and returns null, and later trackEvent calls are
 * then dropped. The store name is sent as an ordinary event, and failures are logged, not thrown.
 */
package ru.selranex.statistic;

import android.app.Activity;
import android.app.Application;

import com.my.tracker.MyTracker;

import java.util.HashMap;
import java.util.Map;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.V4options;
import ru.selranex.urbi.R;

/**
 * Обертка вокруг myTracker
 */
public class MyTrackerProvider {

    private static final String TAG = "Grym/MyTracker";
    /**
     * Static and only ever set to true, so once test mode is seen, every instance drops events for
     * the rest of the process.
     */
    private static boolean mIsDisabled = false;

    private MyTrackerProvider() {
    }

    public static MyTrackerProvider start(Activity activity, String deviceIdentifier) {
        try {
            Application application = activity.getApplication();

            // Если работаем в тестовом режиме,
            // MyTracker не должен запускаться.
            if (V4options.contains(application, "--gatest")) {
                Log.w(TAG, "Not starting MyTracker for analytics test mode.");
                mIsDisabled = true;
                return null;
            }

            // Идентификатор пользователя
            if (deviceIdentifier != null && !deviceIdentifier.isEmpty()) {
                MyTracker.getTrackerParams()
                        .setCustomUserId(deviceIdentifier);
            }

            // Настраиваем трекинг внутри sdk
            MyTracker.getTrackerConfig()
                    .setTrackingLaunchEnabled(true)
                    .setAutotrackingPurchaseEnabled(false)
                    .setTrackingLocationEnabled(false)
                    .setTrackingPreinstallEnabled(false);

            MyTracker.setDebugMode(false);
            // The SDK key comes from a string resource; any failure here ends in the logged catch
            // and a null result.
            MyTracker.initTracker(activity.getString(R.string.mytracker_sdk_key), application);

            return new MyTrackerProvider();
        } catch (Throwable t) {
            Log.e(TAG, "start exception: ", t);
        }
        return null;
    }

    /**
     * Установить имя магазина.
     */
    public void setStoreName(String storeName) {
        // The name goes out as the "name" parameter of the "dgs_StoreName" event, so the disabled
        // flag in trackEvent applies to it too.
        Map<String, String> param = new HashMap<>();
        param.put("name", storeName);
        trackEvent("dgs_StoreName", param);
    }

    /**
     * Отправить событие в аналитику.
     */
    public void trackEvent(String eventName, Map<String, String> eventParams) {
       try {
            if (mIsDisabled) {
                Log.d(TAG, "trackEvent: MyTracker disabled, not sending event: " + eventName);
                return;
            }

            MyTracker.trackEvent(eventName, eventParams);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to track event " + eventName + ": ", t);
        }
    }

    /**
     * Sends an empty map rather than null when there are no parameters.
     */
    public void trackEvent(String eventName) {
        trackEvent(eventName, new HashMap<String, String>());
    }
}
