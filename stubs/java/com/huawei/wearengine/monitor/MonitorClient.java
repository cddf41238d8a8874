// Stands in for com.huawei.wearengine.monitor.MonitorClient (Huawei Wear Engine): standin.HuaweiWatch fires the events.
package com.huawei.wearengine.monitor;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.device.Device;

import java.util.List;

import standin.HuaweiWatch;

public class MonitorClient {

    public MonitorClient() {
    }

    public Task<Void> register(Device device, List<MonitorItem> items, MonitorListener listener) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        HuaweiWatch.addMonitor(device, items, listener);
        return Task.succeeded(null);
    }

    public Task<Void> unregister(MonitorListener listener) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        HuaweiWatch.removeMonitor(listener);
        return Task.succeeded(null);
    }
}
