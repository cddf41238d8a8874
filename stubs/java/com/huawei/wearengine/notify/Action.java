// Stands in for com.huawei.wearengine.notify.Action (Huawei Wear Engine).
package com.huawei.wearengine.notify;

public interface Action {
    /** {@code feedback} is the button key pressed (2, 3 or 4). */
    void onResult(Notification notification, int feedback);

    void onError(Notification notification, int errorCode, String errorMessage);
}
