// Stand-in for Xiaomi's push SDK (served by no reachable registry; it registers through Xiaomi's
// push server). The register command result reaches the app's PushMessageReceiver as a broadcast
// to the app's package: code 0 with a registration id digested from the package, app id and key,
// or ERROR_INVALID_PARAMS for an empty app id or key. Offline, nothing answers.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import standin.Device;

public final class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final long ERROR_INVALID_PARAMS = 70000001L;

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra("command", COMMAND_REGISTER);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("resultCode", ERROR_INVALID_PARAMS);
        } else if (Device.online(context)) {
            intent.putExtra("resultCode", 0L)
                    .putExtra("argument", Device.token("xiaomi", context.getPackageName(), appId, appKey));
        } else {
            return;
        }
        context.sendBroadcast(intent);
    }
}
