/*
 * Wraps a callback so it receives at most one result. That result is either the first final one or
 * code 800008 after 10 seconds, delivered on the main thread, whichever comes first. The timer
 * starts in the constructor.
 */
package com.tencent.timpush.honor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class TIMPushTokenRequestCallback extends TIMPushServiceCallback {
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final AtomicReference<TIMPushServiceCallback> callbackRef;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutTask;

    public TIMPushTokenRequestCallback(TIMPushServiceCallback callback, final String providerName) {
        this.callbackRef = new AtomicReference<>(callback);
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                complete(800008, providerName + " token timeout", null);
            }
        };
        // The timeout fires 10000 ms after construction unless complete runs first and cancels it.
        this.handler.postDelayed(this.timeoutTask, 10000L);
    }

    @Override
    public void onServiceCallback(int code, String msg, Bundle bundle) {
        // A successful result without a token is not final; keep waiting for a real one or the timeout
        if (code == 0 && (msg == null || msg.length() == 0)) {
            return;
        }
        complete(code, msg, bundle);
    }

    /**
     * compareAndSet lets only the first caller through. Removing the task stops a late timeout,
     * and getAndSet(null) releases the delegate so a racing caller cannot reach it.
     */
    public final void complete(int code, String msg, Bundle bundle) {
        if (this.completed.compareAndSet(false, true)) {
            this.handler.removeCallbacks(this.timeoutTask);
            TIMPushServiceCallback latestCallback = this.callbackRef.getAndSet(null);
            if (latestCallback != null) {
                latestCallback.onServiceCallback(code, msg, bundle);
            }
        }
    }
}
