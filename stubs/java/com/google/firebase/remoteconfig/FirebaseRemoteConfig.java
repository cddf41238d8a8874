// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: no server, only the XML defaults.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "StandIn";

    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final int LAST_FETCH_STATUS_THROTTLED = 2;

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private volatile Map<String, String> mDefaults = Collections.emptyMap();
    private int mLastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    private long mFetchTimeMillis = -1;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /**
     * The settings are only logged; Firebase keeps the minimum fetch interval and throttles later
     * fetches by it, which never happens here.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "FirebaseRemoteConfig.setConfigSettingsAsync: minimum fetch interval "
                + settings.mMinimumFetchIntervalInSeconds + " s");
        return Tasks.forResult(null);
    }

    /** Reads {@code <defaultsMap><entry><key/><value/></entry>...</defaultsMap>} from the app's resources. */
    public Task<Void> setDefaultsAsync(int xmlRes) {
        try {
            final Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            final Map<String, String> defaults = new HashMap<>();
            final XmlResourceParser parser = application.getResources().getXml(xmlRes);
            try {
                String tag = null;
                String key = null;
                String value = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("entry".equals(parser.getName())) {
                            if (key != null) {
                                defaults.put(key, value != null ? value : "");
                            }
                            key = null;
                            value = null;
                        }
                        tag = null;
                    } else if (event == XmlPullParser.TEXT) {
                        if ("key".equals(tag)) {
                            key = parser.getText();
                        } else if ("value".equals(tag)) {
                            value = parser.getText();
                        }
                    }
                }
            } finally {
                parser.close();
            }
            mDefaults = defaults;
            Log.i(TAG, "FirebaseRemoteConfig.setDefaultsAsync " + defaults.size() + " defaults");
            return Tasks.forResult(null);
        } catch (Exception e) {
            Log.w(TAG, "FirebaseRemoteConfig.setDefaultsAsync failed", e);
            return Tasks.forException(e);
        }
    }

    /** Nothing is fetched, so nothing new is activated. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Log.i(TAG, "FirebaseRemoteConfig.fetchAndActivate");
        // Every call sets the status to success and the fetch time to now, with no throttling;
        // Firebase's fetch can fail or be throttled and resolves true when new values were
        // activated.
        mLastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        mFetchTimeMillis = System.currentTimeMillis();
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        final String value = mDefaults.get(key);
        return value != null ? value : "";
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(mLastFetchStatus, mFetchTimeMillis);
    }
}
