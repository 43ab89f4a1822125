/*
 * Wraps a caller's callback so that it hears at most one result. That result is either the first
 * qualifying service result or a timeout error posted on the main thread after ten seconds,
 * whichever comes first.
 */
package com.tencent.timpush.vivo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class TIMPushTokenRequestCallback extends TIMPushServiceCallback {
    private static final long TIMEOUT_MS = 10000;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final AtomicReference<TIMPushServiceCallback> pendingCallback;
    public final Runnable timeoutRunnable;

    public TIMPushTokenRequestCallback(TIMPushServiceCallback callback, final String channel) {
        pendingCallback = new AtomicReference<>(callback);
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The timeout reports code 800008 with the channel name, e.g. "VIVO token
                // timeout".
                dispatchResult(800008, channel + " token timeout", null);
            }
        };
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    @Override
    public void onServiceCallback(int code, String msg, Bundle parseData) {
        // Code 0 with an empty message is ignored and the timeout stays armed, because success
        // results carry the token in msg.
        if (code == 0 && (msg == null || msg.length() == 0)) {
            return;
        }
        dispatchResult(code, msg, parseData);
    }

    public final void dispatchResult(int code, String msg, Bundle parseData) {
        // The compare-and-set lets only the first of the timeout or a real result through.
        // getAndSet(null) then drops the reference to the wrapped callback.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        handler.removeCallbacks(timeoutRunnable);
        TIMPushServiceCallback callback = pendingCallback.getAndSet(null);
        if (callback != null) {
            callback.onServiceCallback(code, msg, parseData);
        }
    }
}
