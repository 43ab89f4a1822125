/*
 * Base result callback taking a code, a message and a Bundle; the default does nothing.
 */
package com.tencent.timpush.vivo;

import android.os.Bundle;

public abstract class TIMPushServiceCallback {
    public void onServiceCallback(int code, String msg, Bundle parseData) {
    }
}
