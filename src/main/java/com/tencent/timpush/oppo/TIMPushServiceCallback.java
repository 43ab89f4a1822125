/*
 * Result listener base whose default onServiceCallback ignores every result.
 */
package com.tencent.timpush.oppo;

import android.os.Bundle;

public abstract class TIMPushServiceCallback {
    public void onServiceCallback(int code, String message, Bundle data) {

    }
}
