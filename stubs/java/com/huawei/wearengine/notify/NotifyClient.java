// Stands in for com.huawei.wearengine.notify.NotifyClient (Huawei Wear Engine): shows on a standin.HuaweiWatch watch.
package com.huawei.wearengine.notify;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.device.Device;

import standin.HuaweiWatch;

public class NotifyClient {

    public NotifyClient() {
    }

    public Task<Void> notify(Device device, Notification notification) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        if (!device.isConnected()) {
            return Task.failed(HuaweiWatch.notConnected(device));
        }
        HuaweiWatch.show(device, notification);
        return Task.succeeded(null);
    }
}
