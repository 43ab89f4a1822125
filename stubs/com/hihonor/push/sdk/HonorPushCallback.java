// Stand-in for Honor's push SDK (served by no reachable registry; it talks to Honor's push server).
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorString);
}
