// Stand-in for the Facebook SDK's FacebookSdk.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Only logs. The SDK initializes itself here.
     */
    public static void sdkInitialize(Context context) {
        Log.i("StandIn", "FacebookSdk.sdkInitialize");
    }
}
