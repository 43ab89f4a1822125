// Stand-in for Xiaomi's push SDK (served by no reachable registry): the app's receiver base, which
// turns the command-result broadcast into onReceiveRegisterResult.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String argument = intent.getStringExtra("argument");
        MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra("command"),
                intent.getLongExtra("resultCode", -1L),
                argument == null ? Collections.<String>emptyList() : Collections.singletonList(argument));
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
            onReceiveRegisterResult(context, message);
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
