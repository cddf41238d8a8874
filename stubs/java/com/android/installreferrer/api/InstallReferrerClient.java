// Stand-in for the Install Referrer library's com.android.installreferrer.api.InstallReferrerClient: the referrer comes from standin.PlayStore.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import standin.PlayStore;

public class InstallReferrerClient {
    private static final String TAG = "StandIn";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context context;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** The answer is posted to the main looper: OK if the Play Store is installed. */
    public void startConnection(InstallReferrerStateListener listener) {
        int responseCode;
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            responseCode = InstallReferrerResponse.OK;
        } catch (PackageManager.NameNotFoundException e) {
            responseCode = InstallReferrerResponse.FEATURE_NOT_SUPPORTED;
        }
        Log.i(TAG, "InstallReferrerClient.startConnection: " + responseCode);
        final int response = responseCode;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(response));
    }

    /**
     * Returns the referrer even if no connection was started, whereas the library throws
     * IllegalStateException when the service is not connected.
     */
    public ReferrerDetails getInstallReferrer() {
        String referrer = PlayStore.referrer();
        Log.i(TAG, "InstallReferrerClient.getInstallReferrer: " + referrer);
        return new ReferrerDetails(referrer);
    }

    public void endConnection() {
        Log.i(TAG, "InstallReferrerClient.endConnection");
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    /**
     * Only three codes are defined here. The library also has SERVICE_DISCONNECTED,
     * DEVELOPER_ERROR and PERMISSION_ERROR.
     */
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }
}
