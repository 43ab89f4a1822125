/*
 * Static entry point reached by reflection: it wraps the raw callback object, hands the named call
 * to the shared Meizu manager and returns whatever onCall returns.
 */
package com.tencent.timpush.meizu;

import java.util.Map;

public final class TIMPushMeiZuReflectEntry {
    private static final String TAG = "TIMPushMeiZuReflectEntry";

    private TIMPushMeiZuReflectEntry() {
    }

    public static Object call(String methodName, Map<String, Object> params, Object rawCallback) {
        TIMPushMeiZuManager manager = TIMPushMeiZuManager.getInstance();
        if (manager == null) {
            TIMPushLog.error(TAG, "meizu manager is null, method = " + methodName);
            return Boolean.FALSE;
        }
        return manager.onCall(methodName, params, TIMPushMeiZuReflectCaller.toTIMPushServiceCallback(rawCallback));
    }
}
