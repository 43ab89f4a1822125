/*
 * Wraps the Meizu push SDK to start token registration and to check the device brand, logging
 * exceptions instead of throwing them.
 */
package com.tencent.timpush.meizu;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.util.MzSystemUtils;

public class TIMPushMeiZuRegistrar {
    public static final String TAG = "TIMPushMeiZuRegistrar";

    /**
     * Register token
     *
     * @param appId appId
     * @param appKey appKey
     * @param appContext appContext
     */
    public void register(String appId, String appKey, Context appContext) {
        TIMPushErrorBean errBean = new TIMPushErrorBean();
        try {
            TIMPushLog.info(TAG, "Meizu request token start");
            PushManager.register(appContext, appId, appKey);
        } catch (Exception e) {
            TIMPushLog.error(TAG, "registerPush exception: " + e);

            errBean.setErrorCode(-1L);
            errBean.setErrorMessage("Meizu register exception: " + e.getClass().getSimpleName());
            TIMPushMeiZuManager.getInstance().callbackData(errBean);
        }
    }

    public boolean isMeiZuDevice(Context appContext) {
        try {
            return MzSystemUtils.isBrandMeizu(appContext);
        } catch (Exception e) {
            TIMPushLog.error(TAG, "isMeiZuDevice exception: " + e);
        }
        return false;
    }
}
