// Stand-in for Honor's ads-identifier SDK (served by no reachable registry; it asks a system
// service of Honor devices). Available while the Honor ID service package is installed; the id is
// the device's OAID, limited when Settings.Global "limit_ad_tracking" is 1.
package com.hihonor.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import standin.Device;

public final class AdvertisingIdClient {
    public static final String ID_SERVICE_PACKAGE = "com.hihonor.id";

    private AdvertisingIdClient() {
    }

    public static boolean isAdvertisingIdAvailable(Context context) {
        return Device.installed(context, ID_SERVICE_PACKAGE);
    }

    public static Info getAdvertisingIdInfo(Context context) {
        Info info = new Info();
        info.id = Device.oaid(context);
        info.isLimit = Settings.Global.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
        return info;
    }

    public static final class Info {
        public String id;
        public boolean isLimit;
    }
}
