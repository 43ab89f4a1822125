/*
 * Wraps a result callback so that it fires at most once. It fires with either the first meaningful
 * result or, after 10 seconds on the main thread, a timeout carrying code 800008 and a message
 * such as "Meizu token timeout".
 */
package com.tencent.timpush.meizu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class TIMPushTokenRequestCallback extends TIMPushServiceCallback {
    private static final long TIMEOUT_MILLIS = 10_000L;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicReference<TIMPushServiceCallback> callbackRef;
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final Runnable timeoutTask;

    public TIMPushTokenRequestCallback(TIMPushServiceCallback callback, String provider) {
        callbackRef = new AtomicReference<>(callback);
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                deliverResult(
                        800008,
                        provider + " token timeout",
                        null
                );
            }
        };
        mainHandler.postDelayed(timeoutTask, TIMEOUT_MILLIS);
    }

    @Override
    public void onServiceCallback(int errCode, String errMsg, Bundle extras) {
        // A zero code with a null or empty message is ignored and does not cancel the timeout; any
        // other code or message completes the request.
        if (errCode == 0 && (errMsg == null || errMsg.length() == 0)) {
            return;
        }
        deliverResult(errCode, errMsg, extras);
    }

    public final void deliverResult(int errCode, String errMsg, Bundle extras) {
        // The compare-and-set lets only the first of the timeout and a real result through, so
        // later calls return here.
        if (!completed.compareAndSet(false, true)) {
            return;
        }

        mainHandler.removeCallbacks(timeoutTask);
        // Clearing the reference releases the wrapped callback once it has been used.
        TIMPushServiceCallback callback = callbackRef.getAndSet(null);
        if (callback != null) {
            callback.onServiceCallback(errCode, errMsg, extras);
        }
    }
}
