// Stands in for com.huawei.wearengine.notify.NotificationTemplate (Huawei Wear Engine).
package com.huawei.wearengine.notify;

public final class NotificationTemplate {
    public static final NotificationTemplate NOTIFICATION_TEMPLATE_NO_BUTTON = new NotificationTemplate(0);
    public static final NotificationTemplate NOTIFICATION_TEMPLATE_ONE_BUTTON = new NotificationTemplate(1);
    public static final NotificationTemplate NOTIFICATION_TEMPLATE_TWO_BUTTONS = new NotificationTemplate(2);
    public static final NotificationTemplate NOTIFICATION_TEMPLATE_THREE_BUTTONS = new NotificationTemplate(3);

    private final int buttons;

    private NotificationTemplate(int buttons) {
        this.buttons = buttons;
    }
}
