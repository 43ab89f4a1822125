// Stand-in for the push core's reflective entry (the core that loads the vendor plug-ins is not
// part of this project). It accepts any call, answers the callback object with code 0, the method
// name as message and the parameters as strings in a Bundle, and returns Boolean.TRUE.
package com.tencent.qcloud.tim.push.reflect;

import android.os.Bundle;

import java.util.Map;

public final class TIMPushReflectEntry {
    private TIMPushReflectEntry() {
    }

    public static Object call(String method, Map<String, Object> param, Object callback) throws Exception {
        if (callback != null) {
            Bundle bundle = new Bundle();
            if (param != null) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            callback.getClass().getMethod("onServiceCallback", int.class, String.class, Bundle.class)
                    .invoke(callback, 0, method, bundle);
        }
        return Boolean.TRUE;
    }
}
