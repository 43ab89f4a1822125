/*
 * Looks up the Honor advertising identifier (OAID) through the Honor ads identifier library and
 * reports either a result map or a boolean. Both lookups first switch to the application context.
 * Any Throwable from the library is caught and turned into a result instead of being propagated.
 */
package com.tencent.timpush.honor;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.Map;

final class TIMPushHonorOAIDProvider {
    public static final String TAG = TIMPushHonorOAIDProvider.class.getSimpleName();

    /**
     * Falls back to the given context when getApplicationContext returns null.
     */
    public final Context resolveAppContext(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext == null ? context : appContext;
    }

    /**
     * Every path returns a map with exactly one key: "error" with a message, "limited" set to
     * true, or "oaid" with the id.
     */
    public Map<String, Object> getOAID(Context context) {
        Map<String, Object> result = new HashMap<>();
        if (context == null) {
            result.put("error", "context is null");
            return result;
        }
        try {
            Context appContext = resolveAppContext(context);
            if (!AdvertisingIdClient.isAdvertisingIdAvailable(appContext)) {
                result.put("error", "ads identifier not available");
                return result;
            }
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            if (adInfo == null) {
                result.put("error", "advertising id info is null");
                return result;
            } else if (adInfo.isLimit) {
                result.put("limited", true);
                return result;
            } else if (TextUtils.isEmpty(adInfo.id)) {
                result.put("error", "oaid is empty");
                return result;
            } else {
                result.put("oaid", adInfo.id);
                return result;
            }
        } catch (Throwable e) {
            result.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
            return result;
        }
    }

    /**
     * A Throwable from the library is logged and treated as unsupported.
     */
    public boolean isOAIDSupported(Context context) {
        if (context == null) {
            return false;
        }
        try {
            if (AdvertisingIdClient.isAdvertisingIdAvailable(resolveAppContext(context))) {
                return true;
            }
        } catch (Throwable e) {
            TIMPushLog.d(TAG, "honor ads identifier not available: " + e);
        }
        return false;
    }
}
