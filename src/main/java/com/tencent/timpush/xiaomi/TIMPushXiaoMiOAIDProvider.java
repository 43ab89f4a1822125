/*
 * Detects and reads the device OAID through reflection on a system class, so the plugin runs even
 * when that class is absent. Neither method throws: any Throwable becomes false or an "error"
 * entry.
 */
package com.tencent.timpush.xiaomi;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过反射获取小米 OAID
 */
final class TIMPushXiaoMiOAIDProvider {
    public static final String TAG = TIMPushXiaoMiOAIDProvider.class.getSimpleName();
    public static final String ID_PROVIDER_CLASS_NAME = "com.android.id.impl.IdProviderImpl";

    /**
     * The context is not used; only whether the class can be loaded is checked.
     */
    public boolean isOAIDSupported(Context ctx) {
        try {
            Class.forName(ID_PROVIDER_CLASS_NAME);
            return true;
        } catch (Throwable e) {
            TIMPushLog.i(TAG, "xiaomi IdProviderImpl not found");
            return false;
        }
    }

    public Map<String, Object> fetchOAID(Context ctx) {
        Map<String, Object> result = new HashMap<>();
        try {
            Class<?> providerClass = Class.forName(ID_PROVIDER_CLASS_NAME);
            // On success the map has only an "oaid" entry, which is null if the call returned
            // null. On failure it has only an "error" entry, such as "ClassNotFoundException:
            // <message>".
            Object instance = providerClass.getDeclaredConstructor().newInstance();
            Object value = providerClass.getMethod("getOAID", Context.class)
                    .invoke(instance, ctx);
            result.put("oaid", value == null ? null : value.toString());
        } catch (Throwable e) {
            result.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return result;
    }
}
