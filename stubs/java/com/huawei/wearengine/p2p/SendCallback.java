// Stands in for com.huawei.wearengine.p2p.SendCallback (Huawei Wear Engine).
package com.huawei.wearengine.p2p;

public interface SendCallback {
    /** 207: sent. */
    void onSendResult(int resultCode);

    void onSendProgress(long progress);
}
