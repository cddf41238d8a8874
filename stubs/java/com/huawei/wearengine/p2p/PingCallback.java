// Stands in for com.huawei.wearengine.p2p.PingCallback (Huawei Wear Engine).
package com.huawei.wearengine.p2p;

public interface PingCallback {
    /** 200: companion not installed, 201: not running, 202: running. */
    void onPingResult(int resultCode);
}
