/*
 * Static entry with the call(String, Map, Object) shape used by reflective callers; it adapts the
 * raw callback and hands everything to the shared TIMPushOPPOManager.
 */
package com.tencent.timpush.oppo;

import java.util.Map;

public final class TIMPushOPPOReflectEntry {
    private static final String TAG = "TIMPushOPPOReflectEntry";

    private TIMPushOPPOReflectEntry() {

    }

    public static Object call(String func, Map<String, Object> param, Object callback) {
        TIMPushOPPOManager manager = TIMPushOPPOManager.getInstance();
        if (manager == null) {
            TIMPushLog.error(TAG, "oppo manager is null, method = " + func);
            return false;
        }
        return manager.onCall(func, param, TIMPushOPPOReflectCaller.toTIMPushServiceCallback(callback));
    }
}
