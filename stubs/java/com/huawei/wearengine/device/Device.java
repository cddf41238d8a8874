// Stands in for com.huawei.wearengine.device.Device (Huawei Wear Engine): a watch bonded in standin.HuaweiWatch.
package com.huawei.wearengine.device;

import standin.HuaweiWatch;

public class Device {
    private final String uuid;
    private final String name;
    private final String model;

    public Device(String uuid, String name, String model) {
        this.uuid = uuid;
        this.name = name;
        this.model = model;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    /** Asks the host, standin.HuaweiWatch. */
    public boolean isConnected() {
        return HuaweiWatch.isConnected(uuid);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Device) && ((Device) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
