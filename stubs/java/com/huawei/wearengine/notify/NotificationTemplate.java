// Stands in for com.huawei.wearengine.notify.NotificationTemplate (Huawei Wear Engine).
package com.huawei.wearengine.notify;

public final class NotificationTemplate {
    public static final NotificationTemplate NOTIFICATION_TEMPLATE_NO_BUTTON = new NotificationTemplate();
    public static final NotificationTemplate NOTIFICATION_TEMPLATE_ONE_BUTTON = new NotificationTemplate();
    public static final NotificationTemplate NOTIFICATION_TEMPLATE_TWO_BUTTONS = new NotificationTemplate();
    public static final NotificationTemplate NOTIFICATION_TEMPLATE_THREE_BUTTONS = new NotificationTemplate();

    private NotificationTemplate() {
    }
}
