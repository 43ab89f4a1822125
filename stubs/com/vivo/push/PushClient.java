// Stand-in for vivo's push SDK (served by no reachable registry; it reaches vivo's push server and
// the push service of vivo devices). Supported on a device whose Build.BRAND is vivo. Turning push
// on answers 0, STATE_NOT_AGREED without an initialize that agreed to the privacy statement,
// STATE_NETWORK_UNAVAILABLE in airplane mode, and nothing offline. The registration id is a digest
// of the app's package; without the push service package (com.vivo.pushservice) the query fails
// with ERROR_NO_PUSH_SERVICE.
package com.vivo.push;

import android.content.Context;

import com.vivo.push.listener.IPushQueryActionListener;

import standin.Device;

public class PushClient {
    public static final String PUSH_SERVICE_PACKAGE = "com.vivo.pushservice";
    public static final int STATE_NOT_AGREED = 101;
    public static final int STATE_NETWORK_UNAVAILABLE = 102;
    public static final int ERROR_NO_PUSH_SERVICE = 10003;
    private static final PushClient INSTANCE = new PushClient();
    private volatile Context context;
    private volatile PushConfig config;

    public static PushClient getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public void initialize(PushConfig pushConfig) {
        config = pushConfig;
    }

    public boolean isSupport() {
        return Device.brand("vivo");
    }

    public void turnOnPush(IPushActionListener listener) {
        if (config == null || !config.agreePrivacyStatement) {
            listener.onStateChanged(STATE_NOT_AGREED);
        } else if (Device.airplaneMode(context)) {
            listener.onStateChanged(STATE_NETWORK_UNAVAILABLE);
        } else if (Device.online(context)) {
            listener.onStateChanged(0);
        }
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (Device.installed(context, PUSH_SERVICE_PACKAGE)) {
            listener.onSuccess(Device.token("vivo", context.getPackageName()));
        } else {
            listener.onFail(ERROR_NO_PUSH_SERVICE);
        }
    }
}
