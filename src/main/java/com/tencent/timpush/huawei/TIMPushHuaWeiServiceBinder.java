/*
 * Binds to a service, waits a bounded time for its binder, runs a caller with it and always
 * unbinds. The calling thread blocks in poll while the connection callback, delivered on the main
 * thread, hands over the binder through a one-slot queue. Called on the main thread, it would wait
 * out the whole timeout and fail.
 */
package com.tencent.timpush.huawei;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class TIMPushHuaWeiServiceBinder {
    private TIMPushHuaWeiServiceBinder() {
    }

    public static <T> T callWithBinder(Context context, Intent intent, long timeoutMs, BinderCaller<T> caller) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // With capacity one, offer drops any binder delivered after the first instead of blocking
        // the main thread.
        final ArrayBlockingQueue<IBinder> binderQueue = new ArrayBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binderQueue.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // Binding through the application context keeps the connection independent of any
        // activity's lifecycle.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }

        boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        try {
            // A failed bind is unbound in finally too, or the platform keeps holding the connection.
            if (!bound) {
                throw new Exception("bind service failed: " + intent);
            }
            IBinder binder = binderQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (binder == null) {
                throw new Exception("bind service timeout: " + intent);
            }
            return caller.call(binder);
        } finally {
            try {
                // Errors from unbinding are ignored so they never mask the call's result or its
                // exception.
                context.unbindService(connection);
            } catch (Throwable ignore) {
            }
        }
    }

    public interface BinderCaller<T> {
        T call(IBinder binder) throws Exception;
    }
}
