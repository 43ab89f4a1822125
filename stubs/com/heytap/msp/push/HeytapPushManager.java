// Stand-in for the Heytap (OPPO) push SDK (served by no reachable registry; it reaches the vendor's
// push service and server). Push is supported while the push service package (com.heytap.mcs) is
// installed. register answers onRegister with 0 and an id digested from the package, key and
// secret, or CODE_INVALID_APP for an empty key or secret; offline it stays silent. getRegister
// answers the last registration again through the same callback.
package com.heytap.msp.push;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import standin.Device;

public final class HeytapPushManager {
    public static final String PUSH_SERVICE_PACKAGE = "com.heytap.mcs";
    public static final int CODE_INVALID_APP = 14;
    private static Context context;
    private static String appKey;
    private static String appSecret;
    private static ICallBackResultService callback;

    private HeytapPushManager() {
    }

    public static void init(Context ctx, boolean debugMode) {
        context = ctx.getApplicationContext();
    }

    public static boolean isSupportPush(Context ctx) {
        return Device.installed(ctx, PUSH_SERVICE_PACKAGE);
    }

    public static void register(Context ctx, String key, String secret, ICallBackResultService resultService) {
        context = ctx.getApplicationContext();
        appKey = key;
        appSecret = secret;
        callback = resultService;
        getRegister();
    }

    /** Asks the user for the notification permission; the stand-in device shows no dialog. */
    public static void requestNotificationPermission() {
    }

    public static void getRegister() {
        if (callback == null) {
            return;
        }
        String pkg = context.getPackageName();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            callback.onRegister(CODE_INVALID_APP, null, pkg, null);
        } else if (Device.online(context)) {
            callback.onRegister(0, Device.token("oppo", pkg, appKey, appSecret), pkg, null);
        }
    }
}
