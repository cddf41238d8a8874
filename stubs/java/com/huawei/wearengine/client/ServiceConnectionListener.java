// Stands in for com.huawei.wearengine.client.ServiceConnectionListener (Huawei Wear Engine).
package com.huawei.wearengine.client;

public interface ServiceConnectionListener {
    void onServiceConnect();

    void onServiceDisconnect();
}
