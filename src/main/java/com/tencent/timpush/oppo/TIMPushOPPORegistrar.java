/*
 * Drives HeytapPushManager registration and turns each outcome into a TIMPushErrorBean handed to
 * TIMPushOPPOManager.callbackData. register initializes the SDK, checks device support and
 * registers with callbackListener. Unsupported devices and thrown exceptions report code -1 at
 * once. Only onRegister reports a result; the other listener methods just log. retryRegister is
 * the target of the manager's delayed retry.
 */
package com.tencent.timpush.oppo;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

public class TIMPushOPPORegistrar{

    public static final String TAG = "TIMPushOPPORegistrar";

    public TIMPushOPPORegistrar() {

    }

    public void register(String appKey, String appSecret, Context context) {
        TIMPushErrorBean tokenBean = new TIMPushErrorBean();
        try {
            TIMPushLog.info(TAG, "OPPO request token start");
            // Only Exception is caught, and the failure report goes out synchronously, before
            // register returns.
            HeytapPushManager.init(context, false);
            if (HeytapPushManager.isSupportPush(context)) {
                HeytapPushManager.register(context, appKey, appSecret, callbackListener);
                HeytapPushManager.requestNotificationPermission();
            } else {
                TIMPushLog.error(TAG, "not support oppo push");
                tokenBean.setErrorCode(-1L);
                tokenBean.setErrorMessage("OPPO push not supported");
                TIMPushOPPOManager.getInstance().callbackData(tokenBean);
            }
        } catch (Exception e) {
            TIMPushLog.error(TAG, "registerPush exception: " + e);
            tokenBean.setErrorCode(-1L);
            tokenBean.setErrorMessage("OPPO register exception: " + e.getClass().getSimpleName());
            TIMPushOPPOManager.getInstance().callbackData(tokenBean);
        }
    }


    /**
     * 回调监听
     */
    public ICallBackResultService callbackListener = new ICallBackResultService() {

        // Code 0 with a non-empty ID gives code 0 and the ID as message. Code 0 with no ID gives
        // -1 and "OPPO token empty". Any other code passes through, e.g. 5 gives "OPPO register
        // failed code=5". The token is logged only by its length.
        @Override
        public void onRegister(int responseCode, String registerID, String packageName, String miniProgramPkg) {
            int tokenLength = registerID == null ? 0 : registerID.length();
            TIMPushLog.info(TAG, "onRegister responseCode: " + responseCode + ", tokenLength: " + tokenLength + ", packageName: " + packageName + ", miniPackageName" + miniProgramPkg);
            TIMPushErrorBean tokenBean = new TIMPushErrorBean();
            if (responseCode == 0) {
                if (registerID == null || registerID.length() == 0) {
                    tokenBean.setErrorCode(-1L);
                    tokenBean.setErrorMessage("OPPO token empty");
                } else {
                    tokenBean.setErrorCode(0L);
                    tokenBean.setErrorMessage(registerID);
                }
            } else {
                // The int code widens to the bean's long and is narrowed back to int in
                // callbackData, so it round-trips unchanged.
                tokenBean.setErrorCode(responseCode);
                tokenBean.setErrorMessage("OPPO register failed code=" + responseCode);
            }
            TIMPushOPPOManager.getInstance().callbackData(tokenBean);
        }

        @Override
        public void onUnRegister(int responseCode, String packageName, String miniProgramPkg) {
            TIMPushLog.info(TAG, "onUnRegister responseCode: " + responseCode + ", packageName: " + packageName + ", miniProgramPkg" + miniProgramPkg);
        }

        @Override
        public void onError(int responseCode, String message, String packageName, String miniProgramPkg) {
            TIMPushLog.info(TAG, "onError code: " + responseCode + " message: " + message + ", packageName: " + packageName + ", miniProgramPkg" + miniProgramPkg);
        }

        @Override
        public void onGetPushStatus(int responseCode, int status) {
            TIMPushLog.info(TAG, "onGetPushStatus code: " + responseCode + " status: " + status);
        }

        @Override
        public void onGetNotificationStatus(int responseCode, int status) {
            TIMPushLog.info(TAG, "onGetNotificationStatus code: " + responseCode + " status: " + status);
        }

        @Override
        public void onSetPushTime(int responseCode, String s) {
            TIMPushLog.info(TAG, "onSetPushTime responseCode: " + responseCode + " s: " + s);
        }


    };

    /**
     * Runs from the manager's main-looper task five seconds after registration, unless a result
     * cancelled that task first.
     */
    public void retryRegister() {
        TIMPushLog.debug(TAG, "retry oppo");
        HeytapPushManager.getRegister();
    }
}
