package com.tencent.timpush.meizu;

import android.os.Bundle;

/**
 * Base callback. The default onServiceCallback does nothing, so subclasses override only what they
 * need.
 */
public abstract class TIMPushServiceCallback {
    /**
     * service callback
     *
     * @param errCode errCode
     * @param errMsg errMsg
     * @param extras extras
     */
    public void onServiceCallback(int errCode, String errMsg, Bundle extras){};
}
