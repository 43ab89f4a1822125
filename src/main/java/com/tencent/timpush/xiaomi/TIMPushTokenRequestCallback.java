/*
 * Wraps a push-service callback so that it gets at most one result: the first meaningful result
 * passed in, or a timeout error if none comes within the timeout. The timer is posted to the main
 * looper when the wrapper is built. A compare-and-set flag lets the first completion win, whether
 * it comes from the timer or from a caller.
 */
package com.tencent.timpush.xiaomi;

import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.ERR_REGISTER_PUSH_FAILED_TIMEOUT;
import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.TOKEN_REQUEST_TIMEOUT_MS;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class TIMPushTokenRequestCallback extends TIMPushServiceCallback {

    public final AtomicReference<TIMPushServiceCallback> callback;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutTask;
    public final AtomicBoolean completed = new AtomicBoolean(false);

    public TIMPushTokenRequestCallback(final TIMPushServiceCallback callback, final String vendor) {
        this.callback = new AtomicReference<TIMPushServiceCallback>(callback);

        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                complete(
                        ERR_REGISTER_PUSH_FAILED_TIMEOUT,
                        vendor + " token timeout",
                        null);
            }
        };

        handler.postDelayed(timeoutTask, TOKEN_REQUEST_TIMEOUT_MS);
    }

    @Override
    public void onServiceCallback(int code, String desc, Bundle extraData) {
        // A zero code with a null or empty description is ignored and leaves the timer running;
        // for example (0, "ok") or (-1, null) both complete.
        if (code == 0 && (desc == null || desc.length() == 0)) {
            return;
        }

        complete(code, desc, extraData);
    }

    public final void complete(int code, String desc, Bundle extraData) {
        // Only the first completion passes the compare-and-set. Removing the timer and clearing
        // the reference afterwards means a later result or timeout is dropped and the inner
        // callback is no longer held.
        if (completed.compareAndSet(false, true)) {
            handler.removeCallbacks(timeoutTask);

            TIMPushServiceCallback innerCallback = callback.getAndSet(null);
            if (innerCallback != null) {
                innerCallback.onServiceCallback(code, desc, extraData);
            }
        }
    }
}
