/*
 * Static entry point that the main push module reaches by reflection. It wraps the foreign
 * callback object as a TIMPushServiceCallback and forwards the call to the Honor manager
 * singleton.
 */
package com.tencent.timpush.honor;

import java.util.Map;

public final class TIMPushHonorReflectEntry {
    private static final String TAG = TIMPushHonorReflectEntry.class.getSimpleName();

    private TIMPushHonorReflectEntry() {
    }

    public static Object call(String method, Map<String, Object> param, Object serviceCallback) {
        TIMPushHonorManager manager = TIMPushHonorManager.getInstance();
        if (manager == null) {
            TIMPushLog.e(TAG, "honor manager is null, method = " + method);
            return false;
        }
        return manager.onCall(method, param, TIMPushHonorReflectCaller.toTIMPushServiceCallback(serviceCallback));
    }
}
