/*
 * Stand-in for Huawei's com.huawei.hmf.tasks.OnFailureListener (HMS, a device service not served by any
 * registry here): told the exception of a Task that failed.
 */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
