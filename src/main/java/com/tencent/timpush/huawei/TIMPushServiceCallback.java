package com.tencent.timpush.huawei;

import android.os.Bundle;

/**
 * Receives push service results; the default implementation ignores them.
 */
public abstract class TIMPushServiceCallback {
    /**
     * Callback invoked when the push service finishes a request.
     *
     * @param code      result code
     * @param msg       result message
     * @param dataBundle extra data
     */
    public void onServiceCallback(int code, String msg, Bundle dataBundle) {

    }
}
