// Stand-in for Meizu's push SDK (its registration goes through Meizu's push service and server,
// which no machine here reaches). The result reaches the app's MzPushMessageReceiver as a
// broadcast to the app's package: code 200 with a push id digested from the package, app id and
// key, or CODE_INVALID_APP for an empty app id or key. Offline, nothing answers.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import standin.Device;

public final class PushManager {
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_INVALID_APP = 110000;

    private PushManager() {
    }

    public static void register(Context context, String appId, String appKey) {
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_REGISTER_FEEDBACK).setPackage(context.getPackageName());
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("code", CODE_INVALID_APP).putExtra("message", "appId or appKey is empty");
        } else if (Device.online(context)) {
            intent.putExtra("code", CODE_SUCCESS).putExtra("message", "success")
                    .putExtra("pushId", Device.token("meizu", context.getPackageName(), appId, appKey));
        } else {
            return;
        }
        context.sendBroadcast(intent);
    }
}
