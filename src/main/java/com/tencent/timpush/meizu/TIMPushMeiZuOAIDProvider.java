/*
 * Reads the device OAID from the Meizu OpenID content provider and reports whether that provider
 * is installed. queryOaid never throws: it returns a map holding either an "oaid" value or an
 * "error" string built from the exception's class name and message.
 */
package com.tencent.timpush.meizu;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

final class TIMPushMeiZuOAIDProvider {
    public static final String TAG = "TIMPushMeiZuOAIDProvider";
    public static final String OPENID_PACKAGE = "com.meizu.flyme.openidsdk";
    public static final String VALUE_COLUMN = "value";
    public static final Uri CONTENT_URI = Uri.parse("content://" + OPENID_PACKAGE + "/");

    public TIMPushMeiZuOAIDProvider() {
    }

    public Map<String, Object> queryOaid(Context context) {
        Map<String, Object> result = new HashMap<>();
        Cursor cursor = null;
        try {
            // The selection arguments carry the key "oaid", and the answer is read from the
            // "value" column of the first row. A null context fails here with an exception that
            // the catch below handles.
            cursor = context.getContentResolver().query(CONTENT_URI, null, null, new String[]{"oaid"}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("meizu openidsdk query empty");
            }
            int valueIndex = cursor.getColumnIndex(VALUE_COLUMN);
            if (valueIndex >= 0) {
                result.put("oaid", cursor.getString(valueIndex));
            } else {
                throw new Exception("meizu openidsdk query empty");
            }
        } catch (Throwable e) {
            // Catching Throwable turns a null cursor, an empty result, a missing column or a
            // provider crash into the same kind of error entry.
            result.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return result;
    }

    public boolean isProviderAvailable(Context context) {
        try {
            // The authority looked up is the same package name used in CONTENT_URI.
            ProviderInfo info = context == null ? null
                    : context.getPackageManager().resolveContentProvider(OPENID_PACKAGE, 0);
            return info != null;
        } catch (Throwable e) {
            TIMPushLog.debug(TAG, "meizu openidsdk provider not available");
            return false;
        }
    }
}
