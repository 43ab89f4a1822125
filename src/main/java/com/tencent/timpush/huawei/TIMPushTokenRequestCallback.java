/*
 * Guards a token request with a 10000 ms timeout and forwards exactly one result to the wrapped
 * callback. The timer starts in the constructor on the main looper, so the window opens when
 * registerPush wraps the callback.
 */
package com.tencent.timpush.huawei;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class TIMPushTokenRequestCallback extends TIMPushServiceCallback {
    private static final int TOKEN_REQUEST_TIMEOUT_CODE = 800008;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final AtomicReference<TIMPushServiceCallback> callbackRef;
    public final Runnable timeoutTask;

    public TIMPushTokenRequestCallback(TIMPushServiceCallback callback, final String vendor) {
        this.callbackRef = new AtomicReference<>(callback);
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                complete(TOKEN_REQUEST_TIMEOUT_CODE, vendor + " token timeout", null);
            }
        };
        handler.postDelayed(timeoutTask, 10000);
    }

    @Override
    public void onServiceCallback(int code, String msg, Bundle dataBundle) {
        // A success code with no token is dropped so the timeout decides. (0, "") is ignored, and
        // after 10 s the caller gets 800008 with "Huawei token timeout". (0, "abc") is forwarded
        // and cancels the timer.
        if (code == 0 && (msg == null || msg.length() == 0)) {
            return;
        }

        complete(code, msg, dataBundle);
    }

    public final void complete(int code, String msg, Bundle dataBundle) {
        // compareAndSet lets the first of a result or the timeout win; later calls return here.
        if (!completed.compareAndSet(false, true)) {
            return;
        }

        handler.removeCallbacks(timeoutTask);
        // getAndSet(null) releases the wrapped callback so it can never be called twice.
        TIMPushServiceCallback callback = callbackRef.getAndSet(null);
        if (callback != null) {
            callback.onServiceCallback(code, msg, dataBundle);
        }
    }
}
