// Stands in for com.huawei.wearengine.monitor.MonitorItem (Huawei Wear Engine).
package com.huawei.wearengine.monitor;

/**
 * Wear Engine's other items, such as low power, are missing.
 */
public final class MonitorItem {
    public static final MonitorItem MONITOR_ITEM_CONNECTION = new MonitorItem("connectionStatus");
    public static final MonitorItem MONITOR_ITEM_WEAR = new MonitorItem("wearStatus");

    private final String name;

    private MonitorItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
