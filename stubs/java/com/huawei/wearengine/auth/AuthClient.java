// Stands in for com.huawei.wearengine.auth.AuthClient (Huawei Wear Engine): the grants of standin.HuaweiWatch.
package com.huawei.wearengine.auth;

import com.huawei.hmf.tasks.Task;

import standin.HuaweiWatch;

public class AuthClient {

    public AuthClient() {
    }

    /** The grants, in the order asked. */
    public Task<Boolean[]> checkPermissions(Permission[] permissions) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        Boolean[] result = new Boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = HuaweiWatch.isGranted(permissions[i]);
        }
        return Task.succeeded(result);
    }

    /** The user's answer reaches the callback before the (started) Task is returned. */
    public Task<Void> requestPermission(AuthCallback callback, Permission... permissions) {
        if (!HuaweiWatch.installed()) {
            return Task.failed(HuaweiWatch.notInstalled());
        }
        if (HuaweiWatch.askUser(permissions)) {
            callback.onOk(permissions.clone());
        } else {
            callback.onCancel();
        }
        return Task.succeeded(null);
    }
}
