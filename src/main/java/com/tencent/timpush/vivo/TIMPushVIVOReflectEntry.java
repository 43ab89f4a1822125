/*
 * Static reflection entry point that hands string-named calls to the vivo manager singleton,
 * wrapping the raw callback object into a TIMPushServiceCallback.
 */
package com.tencent.timpush.vivo;

import java.util.Map;

public final class TIMPushVIVOReflectEntry {

    private static final String TAG = TIMPushVIVOReflectEntry.class.getSimpleName();

    private TIMPushVIVOReflectEntry() {
    }

    /**
     * Returns false when no manager instance is available.
     */
    public static Object call(String method, Map<String, Object> param, Object callback) {
        TIMPushVIVOManager manager = TIMPushVIVOManager.getInstance();
        if (manager == null) {
            TIMPushLog.e(TAG, "vivo manager is null, method = " + method);
            return false;
        }
        return manager.onCall(method, param, TIMPushVIVOReflectCaller.toTIMPushServiceCallback(callback));
    }

}
