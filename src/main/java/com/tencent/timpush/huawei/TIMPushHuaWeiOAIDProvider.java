/*
 * Reports whether an HMS package that can supply the OAID is installed, and reads the OAID by
 * binding to its open-device-identifier service. findHmsPackage picks the service package.
 * getOaidInfo binds through TIMPushHuaWeiServiceBinder with a 3000 ms limit and turns every
 * outcome into a result map instead of throwing.
 */
package com.tencent.timpush.huawei;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.uodis.opendevice.aidl.OpenDeviceIdentifierService;

import java.util.HashMap;
import java.util.Map;

final class TIMPushHuaWeiOAIDProvider {
    public static final String OAID_SERVICE_ACTION = "com.uodis.opendevice.OPENIDS_SERVICE";
    /**
     * Checked in this order; the first installed package is used.
     */
    public static final String[] HMS_PACKAGES = new String[]{
            "com.huawei.hwid",
            "com.huawei.hwid.tv",
            "com.huawei.hms",
    };

    public TIMPushHuaWeiOAIDProvider() {
    }

    public Map<String, Object> getOaidInfo(Context context) {
        Map<String, Object> map = new HashMap<>();
        try {
            String hmsPackageName = findHmsPackage(context);
            if (hmsPackageName == null) {
                throw new Exception("Huawei OPENIDS_SERVICE not available");
            }

            Intent intent = new Intent(OAID_SERVICE_ACTION);
            intent.setPackage(hmsPackageName);
            // A single-element array lets the anonymous caller report the limited state, since
            // captured locals must be effectively final.
            final boolean[] trackLimited = new boolean[]{false};
            String oaid = TIMPushHuaWeiServiceBinder.callWithBinder(context, intent, 3000, new TIMPushHuaWeiServiceBinder.BinderCaller<String>() {
                @Override
                public String call(IBinder binder) throws Exception {
                    OpenDeviceIdentifierService service = OpenDeviceIdentifierService.Stub.asInterface(binder);
                    if (service == null) {
                        throw new Exception("OpenDeviceIdentifierService asInterface null");
                    }
                    if (service.isOaidTrackLimited()) {
                        trackLimited[0] = true;
                        return null;
                    }
                    return service.getOaid();
                }
            });
            // The returned map holds exactly one key: "limited", "oaid" or "error".
            if (trackLimited[0]) {
                map.put("limited", true);
                return map;
            }

            map.put("oaid", oaid);
        } catch (Throwable e) {
            // Any throwable, including a bind failure or timeout, becomes a "SimpleName: message"
            // string, e.g. "Exception: Huawei OPENIDS_SERVICE not available".
            map.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return map;
    }

    public boolean isOaidSupported(Context context) {
        return findHmsPackage(context) != null;
    }

    public final String findHmsPackage(Context context) {
        if (context == null || context.getPackageManager() == null) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        for (String packageName : HMS_PACKAGES) {
            // getPackageInfo throws when the package is absent; that is swallowed so the next
            // candidate is tried.
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
                if (pkgInfo != null) {
                    return packageName;
                }
            } catch (Throwable ignore) {
            }
        }

        return null;
    }
}
