// Stand-in for Honor's push SDK (served by no reachable registry; it talks to Honor's push server
// on Honor devices). Supported on a device whose Build.BRAND is HONOR. The token is a digest of the
// app's package; before init, or in airplane mode, the request fails; offline, it never answers.
package com.hihonor.push.sdk;

import android.content.Context;

import standin.Device;

public class HonorPushClient {
    public static final int ERROR_NOT_INITIALIZED = 8002001;
    public static final int ERROR_NETWORK_UNAVAILABLE = 8002002;
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private volatile Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return Device.brand("HONOR");
    }

    public void init(Context context, boolean autoInitEnabled) {
        this.context = context.getApplicationContext();
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        Context ctx = context;
        if (ctx == null) {
            callback.onFailure(ERROR_NOT_INITIALIZED, "push client not initialized");
        } else if (Device.airplaneMode(ctx)) {
            callback.onFailure(ERROR_NETWORK_UNAVAILABLE, "network unavailable");
        } else if (Device.online(ctx)) {
            callback.onSuccess(Device.token("honor", ctx.getPackageName()));
        }
    }
}
