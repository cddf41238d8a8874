// Stands in for com.huawei.wearengine.device.DeviceClient (Huawei Wear Engine): the watches of standin.HuaweiWatch.
package com.huawei.wearengine.device;

import com.huawei.hmf.tasks.Task;

import java.util.List;

import standin.HuaweiWatch;

public class DeviceClient {

    public DeviceClient() {
    }

    /** True if any bonded watch is connected. */
    public Task<Boolean> hasAvailableDevices() {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        for (Device device : HuaweiWatch.bondedDevices()) {
            if (device.isConnected()) {
                return Task.succeeded(true);
            }
        }
        return Task.succeeded(false);
    }

    /** All bonded watches, connected or not. */
    public Task<List<Device>> getBondedDevices() {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        return Task.succeeded(HuaweiWatch.bondedDevices());
    }
}
