// Stands in for com.huawei.wearengine.auth.AuthCallback (Huawei Wear Engine).
package com.huawei.wearengine.auth;

public interface AuthCallback {
    void onOk(Permission[] permissions);

    void onCancel();
}
