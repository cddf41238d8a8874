// Stands in for com.huawei.wearengine.p2p.Receiver (Huawei Wear Engine).
package com.huawei.wearengine.p2p;

public interface Receiver {
    void onReceiveMessage(Message message);
}
