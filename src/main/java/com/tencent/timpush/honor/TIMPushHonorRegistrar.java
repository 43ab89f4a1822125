/*
 * Gets a Honor push token and reports the outcome to the manager through callbackData. A single
 * TIMPushErrorBean is filled in on whichever path ends the attempt: unsupported device, token
 * success, token failure, or an exception during setup. The support check and init run on the
 * caller's thread, and the token request is made from a newly started thread.
 */
package com.tencent.timpush.honor;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

public class TIMPushHonorRegistrar {
    public static final String TAG = TIMPushHonorRegistrar.class.getSimpleName();

    public void register(final Context context) {
        // One bean per register call, shared by all the callbacks. Code 0 with the token as the
        // message means success, and any other code means failure.
        final TIMPushErrorBean errorBean = new TIMPushErrorBean();
        try {
            if (!HonorPushClient.getInstance().checkSupportHonorPush(context)) {
                TIMPushLog.e(TAG, "not support HonorPush");
                errorBean.setCode(-1L);
                errorBean.setMessage("Honor push not supported");
                TIMPushHonorManager.getInstance().callbackData(errorBean);
                return;
            }
            HonorPushClient.getInstance().init(context, true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                        @Override
                        public void onSuccess(String token) {
                            TIMPushLog.i(TAG, "Honor get token success, tokenLength = " + (token == null ? 0 : token.length()));
                            // An empty token becomes code -1, because the timeout wrapper ignores
                            // a code-0 empty message and would otherwise wait out the full
                            // timeout.
                            if (!TextUtils.isEmpty(token)) {
                                errorBean.setCode(0L);
                                errorBean.setMessage(token);
                            } else {
                                TIMPushLog.e(TAG, "Honor token is empty");
                                errorBean.setCode(-1L);
                                errorBean.setMessage("Honor token empty");
                            }
                            TIMPushHonorManager.getInstance().callbackData(errorBean);
                        }

                        @Override
                        public void onFailure(int errorCode, String errorString) {
                            TIMPushLog.e(TAG, "get token failed, code:" + errorCode + ", desc:" + errorString);
                            // The Honor error code is passed on as is, and only a fixed text with
                            // that code becomes the message.
                            errorBean.setCode(errorCode);
                            errorBean.setMessage("Honor token failed code=" + errorCode);
                            TIMPushHonorManager.getInstance().callbackData(errorBean);
                        }
                    });
                }
            }).start();
        } catch (Exception exception) {
            // Only exceptions raised on this thread during the check, init or thread start land
            // here. Failures inside the started thread are not caught by this block.
            TIMPushLog.e(TAG, "registerPush exception: " + exception);
            errorBean.setCode(-1L);
            errorBean.setMessage("Honor register exception: " + exception.getClass().getSimpleName());
            TIMPushHonorManager.getInstance().callbackData(errorBean);
        }
    }
}
