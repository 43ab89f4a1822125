/*
 * Wraps a token callback so it gets one result: the first real result, or code 800008 with "<type>
 * token timeout" if none arrives within 10 seconds of construction.
 */
package com.tencent.timpush.oppo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class TIMPushTokenRequestCallback extends TIMPushServiceCallback {
    public final AtomicReference<TIMPushServiceCallback> callbackRef;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final Runnable timeoutTask;

    public TIMPushTokenRequestCallback(TIMPushServiceCallback callback, final String type) {
        callbackRef = new AtomicReference<>(callback);
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                complete(800008, type + " token timeout", null);
            }
        };
        mainHandler.postDelayed(timeoutTask, 10000L);
    }

    @Override
    public void onServiceCallback(int code, String message, Bundle data) {
        // A success with no message carries no token, so it is ignored and the timeout stays
        // armed.
        if (code == 0 && (message == null || message.length() == 0)) {
            return;
        }
        complete(code, message, data);
    }

    public final void complete(int code, String message, Bundle data) {
        // The compare-and-set lets only the first of result and timeout through. Clearing the
        // reference also releases the wrapped callback.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        mainHandler.removeCallbacks(timeoutTask);
        TIMPushServiceCallback callback = callbackRef.getAndSet(null);
        if (callback != null) {
            callback.onServiceCallback(code, message, data);
        }
    }
}
