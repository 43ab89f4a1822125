/*
 * Bridges to the push framework by reflection in both directions. callMain invokes a static
 * call(String, Map, Object) on the framework's entry class, and ReflectServiceCallback forwards
 * results to any object that exposes a public onServiceCallback(int, String, Bundle). Reflection
 * failures and target failures are logged by exception class name, then turned into Boolean.FALSE
 * or a silent return. The exception is an Error other than LinkageError thrown by the target,
 * which is rethrown.
 */
package com.tencent.timpush.meizu;

import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class TIMPushMeiZuReflectCaller {
    private static final String TAG = "TIMPushMeiZuReflectCaller";
    private static final String TIM_PUSH_ENTRY_CLASS = "com.tencent.qcloud.tim.push.reflect.TIMPushReflectEntry";
    private static final String ENTRY_METHOD_NAME = "call";
    private static final String CALLBACK_METHOD_NAME = "onServiceCallback";

    private TIMPushMeiZuReflectCaller() {
    }

    /**
     * callMain
     *
     * @param methodName methodName
     * @param params params
     * @param callback callback
     * @return Object
     */
    public static Object callMain(String methodName, Map<String, Object> params, Object callback) {
        try {
            // The class is loaded without being initialized, through this class's own loader; if
            // the framework is absent, the resulting ClassNotFoundException yields FALSE.
            Class<?> entryClass = Class.forName(
                    TIM_PUSH_ENTRY_CLASS,
                    false,
                    TIMPushMeiZuReflectCaller.class.getClassLoader()
            );
            Method method = entryClass.getMethod(ENTRY_METHOD_NAME, String.class, Map.class, Object.class);
            // The null receiver works only because call is invoked as a static method.
            return method.invoke(null, methodName, params, callback);
        } catch (InvocationTargetException e) {
            return handleTargetFailure("callMain", methodName, e.getCause());
        } catch (ReflectiveOperationException | SecurityException e) {
            logError("callMain contract failed", methodName, e);
            return Boolean.FALSE;
        } catch (LinkageError e) {
            logError("callMain linkage failed", methodName, e);
            return Boolean.FALSE;
        } catch (RuntimeException e) {
            logError("callMain invoke failed", methodName, e);
            return Boolean.FALSE;
        }
    }

    private static Object handleTargetFailure(String operation, String methodName, Throwable targetThrowable) {
        // Errors such as OutOfMemoryError from the target propagate unchanged, while a
        // LinkageError or any exception is logged and reported as FALSE.
        if (targetThrowable instanceof Error && !(targetThrowable instanceof LinkageError)) {
            throw (Error) targetThrowable;
        }

        String errorType = targetThrowable == null
                ? "unknown"
                : targetThrowable.getClass().getSimpleName();
        TIMPushLog.error(TAG, operation + " target failed, method = " + methodName + ", error = " + errorType);
        return Boolean.FALSE;
    }

    private static void logError(String operation, String methodName, Throwable throwable) {
        TIMPushLog.error(TAG, operation + ", method = " + methodName + ", error = " + throwable.getClass().getSimpleName());
    }

    private static void invokeCallback(
            Method callbackMethod,
            Object callback,
            int errCode,
            String errMsg,
            Bundle extras
    ) throws InvocationTargetException, IllegalAccessException {
        try {
            callbackMethod.invoke(callback, errCode, errMsg, extras);
        } catch (IllegalAccessException e) {
            try {
                callbackMethod.setAccessible(true);
                callbackMethod.invoke(callback, errCode, errMsg, extras);
            } catch (SecurityException setAccessibleException) {
                e.addSuppressed(setAccessibleException);
                throw e;
            }
        }
    }

    public static TIMPushServiceCallback toTIMPushServiceCallback(Object callback) {
        // A null callback stays null, so the manager's null checks skip notification rather than
        // wrapping nothing.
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
        public void onServiceCallback(int errCode, String errMsg, Bundle extras) {
            try {
                // The method is looked up on the target's runtime class on every call, and
                // getMethod finds only public methods.
                Method callbackMethod = target.getClass().getMethod(
                        CALLBACK_METHOD_NAME, int.class, String.class, Bundle.class);
                invokeCallback(callbackMethod, target, errCode, errMsg, extras);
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
