/*
 * Static entry point reached by reflection. It adapts the raw callback object and forwards the
 * request to the shared manager; a null callback stays null.
 */
package com.tencent.timpush.huawei;

import java.util.Map;

public final class TIMPushHuaWeiReflectEntry {
    private static final String TAG = "TIMPushHuaWeiReflectEntry";

    private TIMPushHuaWeiReflectEntry() {
    }

    public static Object call(String method, Map<String, Object> params, Object callback) {
        TIMPushHuaWeiManager manager = TIMPushHuaWeiManager.getInstance();
        if (manager == null) {
            TIMPushLog.error(TAG, "huawei manager is null, method = " + method);
            return false;
        }

        return manager.onCall(method, params, TIMPushHuaWeiReflectCaller.toTIMPushServiceCallback(callback));
    }
}
