// Stands in for com.huawei.wearengine.monitor.MonitorData (Huawei Wear Engine).
package com.huawei.wearengine.monitor;

/**
 * Wear Engine's MonitorData also has asBool and asString.
 */
public class MonitorData {
    private final int value;

    public MonitorData(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
