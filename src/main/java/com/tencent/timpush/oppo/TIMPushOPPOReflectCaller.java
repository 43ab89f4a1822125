/*
 * Bridges calls to a class known only by name at run time. callMain looks up the static
 * call(String, Map, Object) of the class named in TIM_PUSH_ENTRY_CLASS and invokes it, turning
 * reflective and linkage failures into a logged false. ReflectServiceCallback goes the other way:
 * it wraps any object so the manager can reach that object's onServiceCallback(int, String,
 * Bundle) as a TIMPushServiceCallback.
 */
package com.tencent.timpush.oppo;

import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class TIMPushOPPOReflectCaller {
    private static final String TAG = "TIMPushOPPOReflectCaller";

    private static final String CALLBACK_METHOD_NAME = "onServiceCallback";
    private static final String ENTRY_METHOD_NAME = "call";
    private static final String TIM_PUSH_ENTRY_CLASS = "com.tencent.qcloud.tim.push.reflect.TIMPushReflectEntry";

    private TIMPushOPPOReflectCaller() {

    }

    public static Object callMain(String func, Map<String, Object> param, Object callback) {
        try {
            ClassLoader classLoader = TIMPushOPPOReflectCaller.class.getClassLoader();
            // Uses this class's own loader and does not initialize the class; invoking the static
            // method below does. A missing class ends in the contract-failure branch.
            Class<?> entryClass = Class.forName(TIM_PUSH_ENTRY_CLASS, false, classLoader);
            Method entryMethod = entryClass.getMethod(ENTRY_METHOD_NAME, String.class, Map.class, Object.class);
            return entryMethod.invoke(null, func, param, callback);
        } catch (InvocationTargetException e) {
            return handleTargetFailure("callMain", func, e.getCause());
        } catch (ReflectiveOperationException | SecurityException e) {
            logError("callMain contract failed", func, e);
        } catch (LinkageError e) {
            logError("callMain linkage failed", func, e);
        } catch (RuntimeException e) {
            logError("callMain invoke failed", func, e);
        }
        return false;
    }

    private static Object handleTargetFailure(String stage, String func, Throwable cause) {
        // Errors thrown by the target, such as OutOfMemoryError, are rethrown rather than turned
        // into false. LinkageError and every Exception are only logged by simple class name.
        if (cause instanceof Error && !(cause instanceof LinkageError)) {
            throw (Error) cause;
        }
        String causeName = cause == null ? "unknown" : cause.getClass().getSimpleName();
        TIMPushLog.error(TAG, stage + " target failed, method = " + func + ", error = " + causeName);
        return false;
    }

    private static void invokeCallback(Method method,
                                       Object callback,
                                       int error,
                                       String message,
                                       Bundle extra) throws InvocationTargetException, IllegalAccessException {
        // A public method declared in a non-public class, such as an anonymous one, can still fail
        // the access check, so the call is retried once after setAccessible(true). If that is
        // refused, the original IllegalAccessException is rethrown with the refusal attached.
        try {
            method.invoke(callback, error, message, extra);
        } catch (IllegalAccessException e) {
            try {
                method.setAccessible(true);
                method.invoke(callback, error, message, extra);
            } catch (SecurityException secureError) {
                e.addSuppressed(secureError);
                throw e;
            }
        }
    }

    private static void logError(String stage, String func, Throwable t) {
        TIMPushLog.error(TAG, stage + ", method = " + func + ", error = " + t.getClass().getSimpleName());
    }

    public static final class ReflectServiceCallback extends TIMPushServiceCallback {
        public final Object target;

        public ReflectServiceCallback(Object target) {
            this.target = target;
        }

        @Override
        public void onServiceCallback(int error, String message, Bundle extra) {
            try {
                // Looked up on each delivery, so a target lacking this exact signature fails every
                // time with NoSuchMethodException, which is logged as a contract failure.
                Method realCallback = target.getClass().getMethod(CALLBACK_METHOD_NAME, int.class, String.class, Bundle.class);
                invokeCallback(realCallback, target, error, message, extra);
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

    public static TIMPushServiceCallback toTIMPushServiceCallback(Object callback) {
        // A null callback stays null, so the manager skips both the timeout wrapper and result
        // delivery.
        if (callback == null) {
            return null;
        }
        return new ReflectServiceCallback(callback);
    }
}
