/*
 * Bridges to the main push module and back without a compile-time dependency on it. callMain looks
 * up a static call(String, Map, Object) method by class name and invokes it.
 * ReflectServiceCallback lets any object with a public onServiceCallback(int, String, Bundle)
 * method act as a callback. Failures are logged by exception class name only and become a false
 * return, except that Errors other than LinkageError thrown by the invoked code propagate.
 */
package com.tencent.timpush.xiaomi;

import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 通过反射调用 TIMPush 主模块入口
 */
public final class TIMPushXiaoMiReflectCaller {

    private static final String TAG = TIMPushXiaoMiReflectCaller.class.getSimpleName();
    private static final String TIM_PUSH_ENTRY_CLASS = "com.tencent.qcloud.tim.push.reflect.TIMPushReflectEntry";
    private static final String ENTRY_METHOD_NAME = "call";
    private static final String CALLBACK_METHOD_NAME = "onServiceCallback";

    private TIMPushXiaoMiReflectCaller() {
    }

    public static Object callMain(String method, Map<String, Object> params, Object callback) {
        try {
            // Loading with initialize set to false through this class's loader defers the entry
            // class's static initialisation until the invoke below.
            Class<?> entryClass = Class.forName(
                TIM_PUSH_ENTRY_CLASS,
                false,
                TIMPushXiaoMiReflectCaller.class.getClassLoader()
            );
            Method entryMethod = entryClass.getMethod(ENTRY_METHOD_NAME, String.class, Map.class, Object.class);
            // A null receiver works only because the method is static; its return value is passed
            // through unchanged.
            return entryMethod.invoke(null, method, params, callback);
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the entry method arrive wrapped; unwrapping lets
            // handleTargetFailure treat them by their real type.
            return handleTargetFailure("callMain", method, e.getCause());
        } catch (ReflectiveOperationException | SecurityException e) {
            logError("callMain contract failed", method, e);
        } catch (LinkageError e) {
            logError("callMain linkage failed", method, e);
        } catch (RuntimeException e) {
            logError("callMain invoke failed", method, e);
        }
        return false;
    }


    private static Object handleTargetFailure(String scene, String method, Throwable cause) {
        // 除链接错误外的 Error 继续向上抛出
        if (cause instanceof Error && !(cause instanceof LinkageError)) {
            throw (Error) cause;
        }

        // A missing cause is logged as "unknown" rather than causing a NullPointerException.
        String causeName = cause == null ? "unknown" : cause.getClass().getSimpleName();
        TIMPushLog.e(TAG, scene + " target failed, method = " + method + ", error = " + causeName);
        return false;
    }

    private static void invokeCallback(
        Method callbackMethod,
        Object callback,
        int code,
        String desc,
        Bundle extraData
    ) throws InvocationTargetException, IllegalAccessException {
        try {
            // getMethod returns public methods only, yet invoking one declared in a non-public
            // class can still be refused. The retry with setAccessible covers that. If access is
            // refused again, the original exception is rethrown with the SecurityException
            // attached as suppressed.
            callbackMethod.invoke(callback, code, desc, extraData);
        } catch (IllegalAccessException e) {
            try {
                callbackMethod.setAccessible(true);
                callbackMethod.invoke(callback, code, desc, extraData);
            } catch (SecurityException securityException) {
                e.addSuppressed(securityException);
                throw e;
            }
        }
    }

    private static void logError(String scene, String method, Throwable throwable) {
        String throwableName = throwable.getClass().getSimpleName();
        TIMPushLog.e(TAG, scene + ", method = " + method + ", error = " + throwableName);
    }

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
        public void onServiceCallback(int code, String desc, Bundle extraData) {
            try {
                // The method is looked up on each call from the target's runtime class, so the
                // target needs no common type. A missing method ends as a logged
                // NoSuchMethodException.
                Method callbackMethod = target.getClass().getMethod(
                    CALLBACK_METHOD_NAME, int.class, String.class, Bundle.class);
                invokeCallback(callbackMethod, target, code, desc, extraData);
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
