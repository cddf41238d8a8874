// Stands in for com.huawei.wearengine.HiWear (Huawei Wear Engine): the host is standin.HuaweiWatch.
package com.huawei.wearengine;

import android.content.Context;
import android.util.Log;

import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.client.ServiceConnectionListener;
import com.huawei.wearengine.client.WearEngineClient;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.monitor.MonitorClient;
import com.huawei.wearengine.notify.NotifyClient;
import com.huawei.wearengine.p2p.P2pClient;

import standin.HuaweiWatch;

public final class HiWear {
    private static final String TAG = "StandIn";

    private HiWear() {
    }

    /** Connects at once if the Health app is installed; otherwise the listener never hears. */
    public static WearEngineClient getWearEngineClient(Context context, ServiceConnectionListener listener) {
        WearEngineClient client = new WearEngineClient();
        if (HuaweiWatch.installed()) {
            Log.i(TAG, "HiWear: Wear Engine service connected");
            // onServiceDisconnect is never called here; Wear Engine calls it when the service
            // connection drops.
            listener.onServiceConnect();
        } else {
            Log.i(TAG, "HiWear: Health app not installed, no service connection");
        }
        return client;
    }

    public static DeviceClient getDeviceClient(Context context) {
        return new DeviceClient();
    }

    public static P2pClient getP2pClient(Context context) {
        return new P2pClient();
    }

    public static AuthClient getAuthClient(Context context) {
        return new AuthClient();
    }

    public static MonitorClient getMonitorClient(Context context) {
        return new MonitorClient();
    }

    public static NotifyClient getNotifyClient(Context context) {
        return new NotifyClient();
    }
}
