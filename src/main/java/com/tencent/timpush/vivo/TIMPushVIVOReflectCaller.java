/*
 * Bridges calls across modules by reflection. callMain invokes a static call(String, Map, Object)
 * on a TIM push entry class looked up by name. ReflectServiceCallback forwards results to any
 * object with a public onServiceCallback(int, String, Bundle). Failures are logged by class name
 * and become a false return. The exception is an Error thrown by the target that is not a
 * LinkageError, which is rethrown.
 */
package com.tencent.timpush.vivo;

import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class TIMPushVIVOReflectCaller {

    private static final String TAG = TIMPushVIVOReflectCaller.class.getSimpleName();
    private static final String TIM_PUSH_ENTRY_CLASS =
            "com.tencent.qcloud.tim.push.reflect.TIMPushReflectEntry";
    private static final String ENTRY_METHOD_NAME = "call";
    private static final String CALLBACK_METHOD_NAME = "onServiceCallback";

    private TIMPushVIVOReflectCaller() {
    }

    public static Object callMain(String method, Map<String, Object> param, Object callback) {
        try {
            // Loads the class without running static initializers; they run on the first invoke of
            // the static method.
            Class<?> entryClass = Class.forName(TIM_PUSH_ENTRY_CLASS, false,
                    TIMPushVIVOReflectCaller.class.getClassLoader());
            Method entryMethod = entryClass.getMethod(ENTRY_METHOD_NAME,
                    String.class, Map.class, Object.class);
            return entryMethod.invoke(null, method, param, callback);
        } catch (InvocationTargetException e) {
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

    private static Object handleTargetFailure(String phase, String method, Throwable cause) {
        // Errors such as OutOfMemoryError propagate. A LinkageError, any exception or a null cause
        // is only logged.
        if (cause instanceof Error && !(cause instanceof LinkageError)) {
            throw (Error) cause;
        }
        String causeName = cause == null ? "unknown" : cause.getClass().getSimpleName();
        TIMPushLog.e(TAG, phase + " target failed, method = " + method
                + ", error = " + causeName);
        return false;
    }

    /**
     * A null callback stays null, so the manager sees no callback rather than a wrapper around
     * nothing.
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
        public void onServiceCallback(int code, String msg, Bundle parseData) {
            try {
                // The method is looked up on the target's runtime class at every call, so any
                // class with a matching public method works without a shared type.
                Method callbackMethod = target.getClass().getMethod(CALLBACK_METHOD_NAME,
                        int.class, String.class, Bundle.class);
                invokeCallback(callbackMethod, target, code, msg, parseData);
            } catch (InvocationTargetException e) {
                // The return value is dropped here; only a rethrown Error leaves
                // onServiceCallback.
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

    private static void invokeCallback(Method callbackMethod, Object target, int code,
            String msg, Bundle parseData) throws InvocationTargetException, IllegalAccessException {
        try {
            callbackMethod.invoke(target, code, msg, parseData);
        } catch (IllegalAccessException e) {
            try {
                // Retries with access checks disabled, e.g. for a public method declared in a
                // non-public class. If that is refused, the original IllegalAccessException is
                // rethrown with the refusal attached.
                callbackMethod.setAccessible(true);
                callbackMethod.invoke(target, code, msg, parseData);
            } catch (SecurityException securityException) {
                e.addSuppressed(securityException);
                throw e;
            }
        }
    }

    private static void logError(String phase, String method, Throwable e) {
        TIMPushLog.e(TAG, phase + ", method = " + method + ", error = "
                + e.getClass().getSimpleName());
    }
}
