/*
 * Binds to a service, waits for its binder, runs one call against it and always unbinds. The
 * connection callback drops the binder into a one-slot queue that the calling thread polls with a
 * timeout. The caller therefore blocks and must not be the main thread, where connection callbacks
 * arrive.
 */
package com.tencent.timpush.oppo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class TIMPushOPPOServiceBinder {
    private TIMPushOPPOServiceBinder() {
    }

    public static <T> T bindAndCall(Context ctx, Intent intent, long timeoutMs, BinderCaller<T> caller) throws Exception {
        if (ctx == null) {
            throw new IllegalArgumentException("context is null");
        }
        final ArrayBlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // offer never blocks; a second connection after the slot is filled is dropped.
                queue.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Context appCtx = ctx.getApplicationContext();
        // Prefers the application context so the binding is not tied to a shorter-lived component;
        // the same context must unbind.
        final Context bindContext = appCtx == null ? ctx : appCtx;
        boolean bound = bindContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        try {
            // A failed bind is unbound in finally too, or the platform keeps holding the connection.
            if (!bound) {
                throw new Exception("bind service failed: " + intent);
            }
            // Null after timeoutMs, which the next check reports as a timeout.
            Object service = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (!(service instanceof IBinder)) {
                throw new Exception("bind service timeout: " + intent);
            }
            return caller.callWithBinder((IBinder) service);
        } finally {
            try {
                bindContext.unbindService(conn);
            } catch (Throwable ignored) {
            }
        }
    }

    public interface BinderCaller<T> {
        T callWithBinder(IBinder binder) throws Exception;
    }
}
