// Stand-in for Meizu's push SDK (served here by no usable build): the app's receiver base, which
// turns the registration broadcast into onRegisterStatus.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTER_FEEDBACK.equals(intent.getAction())) {
            onRegisterStatus(context, new RegisterStatus(intent.getIntExtra("code", -1),
                    intent.getStringExtra("message"), intent.getStringExtra("pushId")));
        }
    }

    public abstract void onRegisterStatus(Context context, RegisterStatus registerStatus);
}
