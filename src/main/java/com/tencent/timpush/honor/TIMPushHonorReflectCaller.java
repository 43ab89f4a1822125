/*
 * Bridges this module and the main push module by reflection, so neither needs compile-time access
 * to the other's types. callMain finds a static call(String, Map, Object) on the entry class by
 * name and invokes it. ReflectServiceCallback wraps an object from the other side and calls its
 * public onServiceCallback(int, String, Bundle) reflectively. Failures are logged and become false
 * or a dropped callback. The exception is an Error thrown by the target that is not a
 * LinkageError, which is rethrown.
 */
package com.tencent.timpush.honor;

import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class TIMPushHonorReflectCaller {
    private static final String CALLBACK_METHOD_NAME = "onServiceCallback";
    private static final String ENTRY_METHOD_NAME = "call";
    private static final String TAG = TIMPushHonorReflectCaller.class.getSimpleName();
    private static final String TIM_PUSH_ENTRY_CLASS = "com.tencent.qcloud.tim.push.reflect.TIMPushReflectEntry";

    private TIMPushHonorReflectCaller() {
    }

    public static Object callMain(String method, Map<String, Object> param, Object callbackTarget) {
        try {
            // The class is loaded with this class's loader and without initializing it, and the
            // method is invoked with a null receiver, so it must be static.
            return Class.forName(TIM_PUSH_ENTRY_CLASS, false, TIMPushHonorReflectCaller.class.getClassLoader()).getMethod(ENTRY_METHOD_NAME, String.class, Map.class, Object.class).invoke(null, method, param, callbackTarget);
        } catch (InvocationTargetException exception) {
            // Exceptions thrown inside the target arrive wrapped, so only the unwrapped cause is
            // examined.
            return handleTargetFailure("callMain", method, exception.getCause());
        } catch (ReflectiveOperationException | SecurityException exception) {
            logError("callMain contract failed", method, exception);
            return false;
        } catch (LinkageError throwable) {
            logError("callMain linkage failed", method, throwable);
            return false;
        } catch (RuntimeException exception) {
            logError("callMain invoke failed", method, exception);
            return false;
        }
    }

    /**
     * Exceptions, a null cause and LinkageErrors are logged and give false. Any other Error is
     * rethrown. For example, an IllegalStateException cause returns false, while a
     * StackOverflowError cause propagates.
     */
    private static Object handleTargetFailure(String stage, String method, Throwable cause) {
        if (!(cause instanceof Error) || (cause instanceof LinkageError)) {
            String causeType = cause == null ? "unknown" : cause.getClass().getSimpleName();
            TIMPushLog.e(TAG, stage + " target failed, method = " + method + ", error = " + causeType);
            return false;
        }
        throw ((Error) cause);
    }

    /**
     * A plain invoke is tried first. On IllegalAccessException it retries after setAccessible. If
     * that is refused, the SecurityException is attached as suppressed and the original access
     * exception is thrown.
     */
    private static void invokeCallback(Method method, Object target, int code, String msg, Bundle bundle) throws InvocationTargetException, IllegalAccessException {
        try {
            method.invoke(target, code, msg, bundle);
        } catch (IllegalAccessException publicAccessException) {
            try {
                method.setAccessible(true);
                method.invoke(target, code, msg, bundle);
            } catch (SecurityException securityException) {
                publicAccessException.addSuppressed(securityException);
                throw publicAccessException;
            }
        }
    }

    private static void logError(String stage, String method, Throwable throwable) {
        TIMPushLog.e(TAG, stage + ", method = " + method + ", error = " + throwable.getClass().getSimpleName());
    }

    /**
     * A null callback maps to null, so the manager treats it as no callback.
     */
    public static TIMPushServiceCallback toTIMPushServiceCallback(Object callback) {
        if (callback == null) {
            return null;
        }
        return new ReflectServiceCallback(callback);
    }

    public static final class ReflectServiceCallback extends TIMPushServiceCallback {
        public final Object target;

        public ReflectServiceCallback(Object target) {
            this.target = target;
        }

        @Override
        public void onServiceCallback(int code, String msg, Bundle bundle) {
            try {
                // The method is looked up on each call against the target's runtime class.
                // getMethod finds only public methods, so a non-public onServiceCallback ends in
                // the contract-failure log.
                invokeCallback(this.target.getClass().getMethod(CALLBACK_METHOD_NAME, int.class, String.class, Bundle.class), this.target, code, msg, bundle);
            } catch (InvocationTargetException exception) {
                handleTargetFailure("callback", CALLBACK_METHOD_NAME, exception.getCause());
            } catch (ReflectiveOperationException | SecurityException exception) {
                logError("callback contract failed", CALLBACK_METHOD_NAME, exception);
            } catch (LinkageError throwable) {
                logError("callback linkage failed", CALLBACK_METHOD_NAME, throwable);
            } catch (RuntimeException exception) {
                logError("callback invoke failed", CALLBACK_METHOD_NAME, exception);
            }
        }
    }
}
