/*
 * Reads the vivo OAID through the system IdProvider content provider and checks whether the device
 * supports it. Support is decided from two system properties read by reflection, with a provider
 * lookup as fallback. The OAID read returns a map holding either an "oaid" entry or an "error"
 * entry.
 */
package com.tencent.timpush.vivo;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class TIMPushVIVOOAIDProvider {

    public static final String TAG = TIMPushVIVOOAIDProvider.class.getSimpleName();
    public static final String PROVIDER_AUTHORITY = "com.vivo.vms.IdProvider";
    public static final Uri OAID_URI = Uri.parse(
            "content://" + PROVIDER_AUTHORITY + "/IdentifierId/OAID");
    public static final String VALUE_COLUMN = "value";

    /**
     * Never throws: every failure, including a null context, ends up as an "error" entry in the
     * returned map.
     */
    public Map<String, Object> getOAID(Context context) {
        Map<String, Object> result = new HashMap<>();
        if (context == null) {
            result.put("error", "context is null");
            return result;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OAID_URI, null, null, null, null);
            // An empty cursor, a missing column and an empty value are each turned into exceptions
            // so they share the single catch path below.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("vivo IdProvider query returned no rows");
            }
            int valueIndex = cursor.getColumnIndex(VALUE_COLUMN);
            if (valueIndex < 0) {
                throw new Exception("vivo IdProvider result has no value column");
            }
            String oaid = cursor.getString(valueIndex);
            if (TextUtils.isEmpty(oaid)) {
                throw new Exception("vivo IdProvider returned empty OAID");
            }
            result.put("oaid", oaid);
        } catch (Throwable e) {
            TIMPushLog.e(TAG, "get OAID failed: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            // The message is the exception class name plus its message, e.g. "Exception: vivo
            // IdProvider returned empty OAID".
            result.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignore) {
                    // Ignore cursor close failures.
                }
            }
        }
        return result;
    }

    public boolean isOAIDSupported(Context context) {
        // Requires API 28 (Android 9) or newer.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        String supported = getSystemProperty("persist.sys.identifierid.supported", "");
        String identifierId = getSystemProperty("persist.sys.identifierid", "");
        // Either property equal to "1" means supported, and both equal to "0" means not. Any other
        // mix, such as "" and "0", falls through to the provider lookup.
        if ("1".equals(supported) || "1".equals(identifierId)) {
            return true;
        }
        if ("0".equals(supported) && "0".equals(identifierId)) {
            return false;
        }

        try {
            // Supported when the package manager can resolve the provider authority; errors during
            // the lookup count as unsupported.
            ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(PROVIDER_AUTHORITY, 0);
            return providerInfo != null;
        } catch (Throwable e) {
            TIMPushLog.d(TAG, "vivo IdProvider not available: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Calls the hidden android.os.SystemProperties.get through reflection; a null result or any
     * failure yields the default.
     */
    public final String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class, String.class);
            Object value = getMethod.invoke(null, key, defaultValue);
            return value == null ? defaultValue : value.toString();
        } catch (Throwable ignore) {
            return defaultValue;
        }
    }
}
