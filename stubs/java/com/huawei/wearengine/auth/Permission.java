// Stands in for com.huawei.wearengine.auth.Permission (Huawei Wear Engine).
package com.huawei.wearengine.auth;

/**
 * Wear Engine's SENSOR and other permissions are missing here.
 */
public final class Permission {
    public static final Permission DEVICE_MANAGER = new Permission("device_manager");
    public static final Permission NOTIFY = new Permission("notify");

    private final String name;

    private Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
