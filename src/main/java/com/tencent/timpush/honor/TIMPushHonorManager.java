/*
 * Singleton that takes string-named calls ("register", "isOAIDSupported", "getOAID") and routes
 * them to Honor push registration or to an OAID lookup. Registration keeps the first application
 * context it gets and stores the caller's callback in mCallback, wrapped in a timeout wrapper
 * unless the caller turns that off. It then starts the registrar. The registrar reports back later
 * through callbackData, which posts to the main thread and delivers to whatever mCallback holds at
 * that moment. Each register call overwrites mCallback, so results reach only the most recent
 * caller.
 */
package com.tencent.timpush.honor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

public class TIMPushHonorManager {
    private static final TIMPushHonorManager INSTANCE = new TIMPushHonorManager();
    private volatile TIMPushServiceCallback mCallback = null;
    public static final String TAG = TIMPushHonorManager.class.getSimpleName();
    private final TIMPushHonorRegistrar registrar = new TIMPushHonorRegistrar();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context mContext;

    private TIMPushHonorManager() {
    }

    /**
     * Only the first usable context is kept, and it is kept as its application context. Later
     * contexts are ignored once one is stored, so this returns false only when no non-null context
     * has ever been passed.
     */
    private boolean checkContext(Context context) {
        if (this.mContext == null) {
            TIMPushLog.d(TAG, "mContext is null");
            if (context != null) {
                this.mContext = context.getApplicationContext();
            }
        }
        return this.mContext != null;
    }

    public static TIMPushHonorManager getInstance() {
        return INSTANCE;
    }

    private Context getOAIDContext(Map<String, Object> param) {
        Object value = param == null ? null : param.get("context");
        return value instanceof Context ? (Context) value : null;
    }

    /**
     * A missing or non-Boolean value counts as enabled. For example, the String "false" still
     * enables the timeout, and only Boolean.FALSE disables it. The param argument must be
     * non-null, which onCall checks before calling this.
     */
    private boolean isTokenRequestTimeoutEnabled(Map<String, Object> param) {
        Object value = param.get("enableTokenRequestTimeout");
        return !(value instanceof Boolean) || (Boolean) value;
    }

    private void notifyContextInvalid(TIMPushServiceCallback callback) {
        TIMPushLog.e(TAG, "context is null");
        if (callback != null) {
            callback.onServiceCallback(-1, "Context is null", null);
        }
    }

    /**
     * The callback runs on the main looper. It reads mCallback when the posted task runs, not when
     * it is posted, and narrows the long code to int.
     */
    public void callbackData(final TIMPushErrorBean errorBean) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null && errorBean != null) {
                    mCallback.onServiceCallback((int) errorBean.getCode(), errorBean.getMessage(), null);
                    return;
                }
                TIMPushLog.e(TAG, "callback failed");
            }
        });
    }

    /**
     * Unknown methods, and "register" with a null param, return false. The OAID methods return the
     * provider's Boolean or Map result unchanged.
     */
    public Object onCall(String method, Map<String, Object> param, TIMPushServiceCallback callback) {
        TIMPushLog.d(TAG, "onCall method: " + method);
        if (TextUtils.equals("register", method)) {
            if (param == null) {
                TIMPushLog.e(TAG, "param is null");
                return false;
            } else {
                // A null context here still succeeds if an earlier call already stored one.
                return registerPush((Context) param.get("context"), isTokenRequestTimeoutEnabled(param), callback);
            }
        } else if (TextUtils.equals("isOAIDSupported", method)) {
            return new TIMPushHonorOAIDProvider().isOAIDSupported(getOAIDContext(param));
        } else {
            if (TextUtils.equals("getOAID", method)) {
                return new TIMPushHonorOAIDProvider().getOAID(getOAIDContext(param));
            }
            return false;
        }
    }

    public boolean registerPush(Context context, TIMPushServiceCallback callback) {
        return registerPush(context, true, callback);
    }

    private boolean registerPush(Context context, boolean isTokenRequestTimeoutEnabled, TIMPushServiceCallback callback) {
        if (!checkContext(context)) {
            notifyContextInvalid(callback);
            return false;
        }
        // The raw callback is stored first, so it is kept unwrapped when the timeout is disabled
        // or the callback is null.
        this.mCallback = callback;
        if (isTokenRequestTimeoutEnabled && callback != null) {
            // The wrapper starts a 10-second timer as soon as it is constructed, before the
            // registrar runs.
            this.mCallback = new TIMPushTokenRequestCallback(callback, "Honor");
        }
        this.registrar.register(this.mContext);
        return true;
    }
}
