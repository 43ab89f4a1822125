// Stand-in for Huawei's task library (served by no reachable registry).
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
