/*
 * Base callback whose onServiceCallback does nothing until a subclass overrides it.
 */
package com.tencent.timpush.honor;

import android.os.Bundle;

public abstract class TIMPushServiceCallback {
    public void onServiceCallback(int code, String msg, Bundle bundle) {
    }
}
