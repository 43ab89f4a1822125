/*
 * Turns the push SDK's register command result into a TIMPushErrorBean, taking the first command
 * argument as the registration id, and passes it to the manager's shared instance.
 */
package com.tencent.timpush.xiaomi;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * Receives the Xiaomi SDK's register result and hands it to the manager: code 0 with the
 * registration id, or the SDK's result code.
 */
public class TIMPushXiaoMiMessageReceiver extends PushMessageReceiver {
    /**
     * Derived from the class's simple name, so renaming the class changes the log tag.
     */
    public static final String TAG = TIMPushXiaoMiMessageReceiver.class.getSimpleName();

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        // A null or empty argument list yields a null id, which the check below treats as failure.
        String regId = arguments == null || arguments.isEmpty() ? null : arguments.get(0);
        TIMPushErrorBean errorBean = new TIMPushErrorBean();
        // Success needs result code 0 and a non-empty id.
        if (message.getResultCode() == 0 && !TextUtils.isEmpty(regId)) {
            // Only the id's length is logged, not the id.
            TIMPushLog.i(TAG, "Xiaomi get token success, tokenLength = " + regId.length());
            errorBean.setErrorCode(0L);
            errorBean.setErrorMessage(regId);
        } else {
            TIMPushLog.e(TAG, "Xiaomi register failed, code = " + message.getResultCode());
            errorBean.setErrorCode(message.getResultCode());
            // A result code of 7 gives errorCode 7 and message "Xiaomi register failed code=7".
            errorBean.setErrorMessage("Xiaomi register failed code=" + message.getResultCode());
        }
        TIMPushXiaoMiManager.getInstance().callbackData(errorBean);
    }
}
