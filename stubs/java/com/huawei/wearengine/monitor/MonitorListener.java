// Stands in for com.huawei.wearengine.monitor.MonitorListener (Huawei Wear Engine).
package com.huawei.wearengine.monitor;

public interface MonitorListener {
    void onChanged(int type, MonitorItem item, MonitorData data);
}
