package com.tencent.timpush.xiaomi;

import android.os.Bundle;

/**
 * 推送服务结果回调
 */
public abstract class TIMPushServiceCallback {

    /**
     *
     * @param code 错误码
     * @param desc 错误描述
     * @param extraData 数据
     */
    public void onServiceCallback(int code, String desc, Bundle extraData) {}
}
