/*
 * Calls the MiPush SDK's registerPush with the given context and credentials. An exception from
 * that call becomes an error bean with code -1 and the exception's class name, sent through the
 * manager's callbackData. It then reaches the current callback on the main thread and counts as
 * the last result for the replay check.
 */
package com.tencent.timpush.xiaomi;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * xiaomi push注册sdk接入类
 */
public class TIMPushXiaoMiRegistrar {
    public static final String TAG = TIMPushXiaoMiRegistrar.class.getSimpleName();

    /**
     * 注册逻辑
     *
     * @param context
     * @param appid
     * @param appKey
     */
    public void register(Context context, String appid, String appKey) {
        try {
            MiPushClient.registerPush(context, appid, appKey);
        } catch (Exception e) {
            TIMPushLog.e(TAG, "registerPush exception = " + e);
            TIMPushErrorBean errorBean = new TIMPushErrorBean();
            errorBean.setErrorCode(-1L);
            errorBean.setErrorMessage("Xiaomi register exception: " + e.getClass().getSimpleName());
            TIMPushXiaoMiManager.getInstance().callbackData(errorBean);
        }
    }

    public void setRegion(int region) {
        // do nothing
    }
}
