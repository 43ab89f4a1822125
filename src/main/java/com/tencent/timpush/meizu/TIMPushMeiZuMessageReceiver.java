/*
 * Turns the push SDK's registration status into a TIMPushErrorBean and passes it to the manager's
 * shared instance.
 */
package com.tencent.timpush.meizu;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

/**
 * Receives the Meizu SDK's registration result and hands it to the manager: code 0 with the push
 * id, or the SDK's status code.
 */
public class TIMPushMeiZuMessageReceiver extends MzPushMessageReceiver {
    public static final String TAG = "TIMPushMeiZuMessageReceiver";

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        TIMPushErrorBean errBean = new TIMPushErrorBean();
        // Success needs both the SDK success code and a non-empty push id; an empty id falls to
        // the failure branch.
        if (registerStatus.getCode() == PushManager.CODE_SUCCESS && !TextUtils.isEmpty(registerStatus.getPushId())) {
            // Only the token's length is logged, not the token.
            TIMPushLog.info(TAG, "Meizu get token success, tokenLength = " + registerStatus.getPushId().length());
            errBean.setErrorCode(0L);
            errBean.setErrorMessage(registerStatus.getPushId());
        } else {
            TIMPushLog.error(TAG, "Meizu register failed, code: " + registerStatus.getCode() + ", message: " + registerStatus.getMessage());
            errBean.setErrorCode(registerStatus.getCode());
            // For status code 5 the bean holds errorCode 5 and message "Meizu register failed
            // code=5"; the SDK's own message goes only to the log.
            errBean.setErrorMessage("Meizu register failed code=" + registerStatus.getCode());
        }
        // One bean is handed on per status, whichever branch ran.
        TIMPushMeiZuManager.getInstance().callbackData(errBean);
    }
}
