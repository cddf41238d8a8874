// Stands in for com.huawei.hmf.tasks.OnSuccessListener (Huawei HMF).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
