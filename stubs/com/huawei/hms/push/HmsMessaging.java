// Stand-in for Huawei's HMS push SDK (served by no reachable registry; it reaches the push service
// of Huawei devices). Turning push on succeeds while HMS Core (com.huawei.hwid) is installed.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

import standin.Device;

public class HmsMessaging {
    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context;
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public Task<Void> turnOnPush() {
        return new Task<>(Device.installed(context, "com.huawei.hwid") ? null
                : new IllegalStateException("HMS Core is not installed"));
    }
}
