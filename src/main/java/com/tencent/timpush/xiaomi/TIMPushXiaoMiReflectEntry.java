/*
 * Static entry point that takes the manager singleton and forwards a call to its onCall. It wraps
 * a raw callback object in a reflective adapter, with null staying null, so callers can reach it
 * by reflection with untyped arguments.
 */
package com.tencent.timpush.xiaomi;

import java.util.Map;

public final class TIMPushXiaoMiReflectEntry {

    private static final String TAG = TIMPushXiaoMiReflectEntry.class.getSimpleName();

    private TIMPushXiaoMiReflectEntry() {
    }

    public static Object call(String method, Map<String, Object> params, Object callback) {
        TIMPushXiaoMiManager managerInstance = TIMPushXiaoMiManager.getInstance();
        if (managerInstance == null) {
            TIMPushLog.e(TAG, "xiaomi manager is null, method = " + method);
            return false;
        }
        return managerInstance.onCall(
            method,
            params,
            TIMPushXiaoMiReflectCaller.toTIMPushServiceCallback(callback)
        );
    }
}
