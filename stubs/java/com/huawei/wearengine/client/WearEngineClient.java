// Stands in for com.huawei.wearengine.client.WearEngineClient (Huawei Wear Engine): levels of the standin.HuaweiWatch Health app.
package com.huawei.wearengine.client;

import com.huawei.hmf.tasks.Task;

import standin.HuaweiWatch;

/**
 * Lacks Wear Engine's registerServiceConnectionListener.
 */
public class WearEngineClient {

    public WearEngineClient() {
    }

    public Task<Integer> getClientApiLevel() {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        return Task.succeeded(HuaweiWatch.clientLevel());
    }

    public Task<Integer> getServiceApiLevel() {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        return Task.succeeded(HuaweiWatch.serviceLevel());
    }
}
