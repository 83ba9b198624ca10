/*
 * Stand-in for Huawei's com.huawei.hmf.tasks.OnSuccessListener (HMS, a device service not served by any
 * registry here): told the result of a Task that succeeded.
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
