/*
 * Loads the AGConnect configuration and obtains an HMS push token, reporting each outcome through
 * TIMPushHuaWeiManager.callbackData. overlayConfig serves the "initPushForUni" request.
 * requestPushToken enables push asynchronously, then fetches the token on a worker thread and
 * reports a code and message. The message is the token on success or a description on failure.
 */
package com.tencent.timpush.huawei;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.agconnect.config.LazyInputStream;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;

import java.io.IOException;
import java.io.InputStream;

public class TIMPushHuaWeiRegistrar {

    public static final String TAG = "TIMPushHuaWeiRegistrar";

    /**
     * Overlays the config with the app's assets/agconnect-services.json. When the asset cannot be
     * opened, the stream is null and only a debug log records it.
     */
    public void overlayConfig(Context context) {
        AGConnectServicesConfig config = AGConnectServicesConfig.fromContext(context);
        config.overlayWith(new LazyInputStream(context) {
            public InputStream get(Context context) {
                try {
                    return context.getAssets().open("agconnect-services.json");
                } catch (IOException e) {
                    Log.d(TAG, "initPush exception: " + e);
                    return null;
                }
            }
        });
    }

    public void requestPushToken(final Context context) {
        final TIMPushErrorBean errorBean = new TIMPushErrorBean();
        try {
            TIMPushLog.info(TAG, "Huawei request token start");
            // turnOnPush runs asynchronously and its result is only logged; the token request
            // below does not wait for it.
            HmsMessaging.getInstance(context).turnOnPush().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        TIMPushLog.info(TAG, "huawei turnOnPush Complete");
                    } else {
                        TIMPushLog.error(TAG, "huawei turnOnPush failed: " + task.getException().getMessage());
                    }
                }
            });
            // getToken blocks on a remote call, so it runs on a separate thread rather than the
            // caller's.
            new Thread() {
                public void run() {
                    try {
                        // read the app id from the AGConnect config
                        String appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                        if (TextUtils.isEmpty(appId)) {
                            TIMPushLog.error(TAG, "Huawei appId is empty");
                            errorBean.setCode(-1L);
                            errorBean.setMessage("Huawei appId missing");
                            TIMPushHuaWeiManager.getInstance().callbackData(errorBean);
                            // Returns right after reporting, so the callbackData call at the end
                            // does not report a second time.
                            return;
                        }

                        // request push token
                        String pushToken = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                        TIMPushLog.info(TAG, "Huawei get token success, tokenLength = " +
                                (pushToken == null ? 0 : pushToken.length()));

                        if (!TextUtils.isEmpty(pushToken)) {
                            errorBean.setCode(0L);
                            errorBean.setMessage(pushToken);
                        } else {
                            TIMPushLog.error(TAG, "Huawei token is empty");
                            // An empty token is reported as code 0 with an empty message.
                            // TIMPushTokenRequestCallback ignores that, so its timeout produces
                            // the final result.
                            errorBean.setCode(0L);
                            errorBean.setMessage("");
                        }
                    } catch (ApiException e) {
                        TIMPushLog.error(TAG, "Huawei get token failed: " + e);
                        // The HMS status code is used directly as the result code and is also
                        // embedded in the message.
                        errorBean.setCode(e.getStatusCode());
                        errorBean.setMessage("Huawei token failed code=" + e.getStatusCode());
                    }

                    TIMPushHuaWeiManager.getInstance().callbackData(errorBean);
                }
            }.start();
        } catch (Exception e) {
            TIMPushLog.error(TAG, "registerPush exception = " + e);
            TIMPushErrorBean failureBean = new TIMPushErrorBean();
            failureBean.setCode(-1L);
            failureBean.setMessage("Huawei register exception: " + e.getClass().getSimpleName());
            TIMPushHuaWeiManager.getInstance().callbackData(failureBean);
        }
    }
}
