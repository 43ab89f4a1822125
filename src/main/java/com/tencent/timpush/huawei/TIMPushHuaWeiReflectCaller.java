/*
 * Bridges calls across a class-loader boundary by reflection, with no compile-time link to the
 * other side. callMain invokes a static call(String, Map, Object) on the entry class by name.
 * ReflectServiceCallback wraps any object that has a public onServiceCallback(int, String,
 * Bundle), so this package can call it as a TIMPushServiceCallback. Both paths log and swallow
 * failures, rethrowing only Errors thrown by the target that are not LinkageErrors.
 */
package com.tencent.timpush.huawei;

import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class TIMPushHuaWeiReflectCaller {
    private static final String TAG = "TIMPushHuaWeiReflectCaller";
    private static final String TIM_PUSH_ENTRY_CLASS = "com.tencent.qcloud.tim.push.reflect.TIMPushReflectEntry";
    private static final String ENTRY_METHOD_NAME = "call";
    private static final String CALLBACK_METHOD_NAME = "onServiceCallback";

    private TIMPushHuaWeiReflectCaller() {
    }

    public static Object callMain(String method, Map<String, Object> params, Object callback) {
        try {
            // Passing false defers static initialization until the method is invoked; this class's
            // own loader performs the lookup.
            Class<?> targetClass = Class.forName(TIM_PUSH_ENTRY_CLASS, false, TIMPushHuaWeiReflectCaller.class.getClassLoader());
            Method targetMethod = targetClass.getMethod(ENTRY_METHOD_NAME, String.class, Map.class, Object.class);
            // The receiver is null because the entry method is static.
            return targetMethod.invoke(null, method, params, callback);
        } catch (InvocationTargetException e) {
            return handleTargetFailure("callMain", method, e.getCause());
        } catch (ReflectiveOperationException | SecurityException e) {
            logError("callMain contract failed", method, e);
        } catch (LinkageError e) {
            logError("callMain linkage failed", method, e);
        } catch (RuntimeException e) {
            logError("callMain invoke failed", method, e);
        }
        // false is the shared result for every caught failure.
        return false;
    }

    private static Object handleTargetFailure(String scope, String method, Throwable cause) {
        // Serious errors thrown by the target, such as OutOfMemoryError, propagate; linkage
        // errors, exceptions and a null cause are logged and turned into false.
        if (cause instanceof Error && !(cause instanceof LinkageError)) {
            throw (Error) cause;
        }
        String causeName = cause == null ? "unknown" : cause.getClass().getSimpleName();
        TIMPushLog.error(TAG, scope + " target failed, method = " + method + ", error = " + causeName);
        return false;
    }

    /**
     * If the method is not accessible, for example because it is declared in a non-public class,
     * it retries once after setAccessible. If that is refused, the original IllegalAccessException
     * is thrown with the refusal attached as suppressed.
     */
    private static void invokeCallback(Method callbackMethod, Object callback, int code, String msg, Bundle bundle)
            throws InvocationTargetException, IllegalAccessException {
        try {
            callbackMethod.invoke(callback, code, msg, bundle);
            return;
        } catch (IllegalAccessException e) {
            // retry once with the accessibility check disabled
            try {
                callbackMethod.setAccessible(true);
                callbackMethod.invoke(callback, code, msg, bundle);
                return;
            } catch (SecurityException accessException) {
                e.addSuppressed(accessException);
                throw e;
            }
        }
    }

    private static void logError(String scope, String method, Throwable cause) {
        TIMPushLog.error(TAG, scope + ", method = " + method + ", error = " + cause.getClass().getSimpleName());
    }

    public static TIMPushServiceCallback toTIMPushServiceCallback(Object callback) {
        if (callback == null) {
            return null;
        }
        return new ReflectServiceCallback(callback);
    }

    /**
     * Duck-typed adapter: the target need not extend TIMPushServiceCallback, it only needs a
     * matching public method.
     */
    public static final class ReflectServiceCallback extends TIMPushServiceCallback {
        public final Object target;

        public ReflectServiceCallback(Object target) {
            this.target = target;
        }

        @Override
        public void onServiceCallback(int code, String msg, Bundle bundle) {
            try {
                // Looked up on every call. getMethod finds only public methods, including
                // inherited ones, so a missing or non-public method lands in the contract-failed
                // branch.
                Method callbackMethod = target.getClass()
                        .getMethod(CALLBACK_METHOD_NAME, int.class, String.class, Bundle.class);
                invokeCallback(callbackMethod, target, code, msg, bundle);
            } catch (InvocationTargetException e) {
                handleTargetFailure("callback", CALLBACK_METHOD_NAME, e.getCause());
            } catch (ReflectiveOperationException | SecurityException e) {
                logError("callback contract failed", CALLBACK_METHOD_NAME, e);
            } catch (LinkageError e) {
                logError("callback linkage failed", CALLBACK_METHOD_NAME, e);
            } catch (RuntimeException e) {
                logError("callback invoke failed", CALLBACK_METHOD_NAME, e);
            }
        }
    }
}
