/*
 * Routes string-named requests to Huawei push and OAID operations and hands asynchronous
 * registration results back to a caller. onCall dispatches by method name. "register" goes through
 * registerPush, which stores the caller's callback (wrapped with a token timeout when enabled) and
 * asks the registrar for a token. The registrar later reports through callbackData. The single
 * shared instance holds the first non-null application context and the current callback, so a
 * later registerPush replaces the callback that pending results reach.
 */
package com.tencent.timpush.huawei;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

public class TIMPushHuaWeiManager {
    private static final TIMPushHuaWeiManager INSTANCE = new TIMPushHuaWeiManager();
    public static final String TAG = "TIMPushHuaWeiManager";
    private final TIMPushHuaWeiRegistrar registrar;
    private final Handler handler;
    private Context mContext;
    /**
     * volatile because registerPush writes it on the caller's thread while callbackData's runnable
     * reads it on the main thread.
     */
    private volatile TIMPushServiceCallback mCallback;

    private TIMPushHuaWeiManager() {
        mCallback = null;
        registrar = new TIMPushHuaWeiRegistrar();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Caches only the first non-null context, as its application context; once one is cached,
     * later arguments are ignored. Returns false only while none has ever been supplied.
     */
    private boolean checkContext(Context ctx) {
        if (mContext == null) {
            TIMPushLog.debug(TAG, "mContext is null");
            if (ctx != null) {
                mContext = ctx.getApplicationContext();
            }
        }
        return mContext != null;
    }

    public static TIMPushHuaWeiManager getInstance() {
        return INSTANCE;
    }

    private Context getOAIDContext(Map<String, Object> params) {
        Object contextObj = params == null ? null : params.get("context");
        if (contextObj instanceof Context) {
            return (Context) contextObj;
        }
        return null;
    }

    private boolean isTokenRequestTimeoutEnabled(Map<String, Object> params) {
        Object value = params.get("enableTokenRequestTimeout");
        // Only an explicit Boolean false disables the timeout: a missing key, a null value or the
        // string "false" all yield true.
        return !(value instanceof Boolean) || (Boolean) value;
    }

    private void notifyContextInvalid(TIMPushServiceCallback callback) {
        TIMPushLog.error(TAG, "context is null");
        if (callback != null) {
            callback.onServiceCallback(-1, "Context is null", null);
        }
    }

    /**
     * Results are always delivered on the main thread. The callback is read when the runnable
     * runs, not when it is posted, so the result reaches whichever callback is set at that moment.
     * The long code is narrowed with an int cast.
     */
    public void callbackData(final TIMPushErrorBean errorBean) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null || errorBean == null) {
                    TIMPushLog.error(TAG, "callback failed");
                    return;
                }
                mCallback.onServiceCallback((int) errorBean.getCode(),
                        errorBean.getMessage(), null);
            }
        });
    }

    public Object onCall(String method, Map<String, Object> params, TIMPushServiceCallback callback) {
        TIMPushLog.debug(TAG, "onCall method = " + method);
        if (TextUtils.equals("register", method)) {
            if (params == null) {
                TIMPushLog.error(TAG, "param is null");
                return false;
            }
            Context context = (Context) params.get("context");
            boolean enableTokenRequestTimeout = isTokenRequestTimeoutEnabled(params);
            return registerPush(context, enableTokenRequestTimeout, callback);
        } else if (TextUtils.equals("initPushForUni", method)) {
            if (params == null) {
                TIMPushLog.error(TAG, "param is null");
                return false;
            }
            Context context = (Context) params.get("context");
            if (!checkContext(context)) {
                return false;
            }
            // Uses the cached context, which may come from an earlier call rather than this one.
            registrar.overlayConfig(mContext);
            return true;

        } else if (TextUtils.equals("isOAIDSupported", method)) {
            Context context = getOAIDContext(params);
            return new TIMPushHuaWeiOAIDProvider().isOaidSupported(context);

        } else if (TextUtils.equals("getOAID", method)) {
            Context context = getOAIDContext(params);
            return new TIMPushHuaWeiOAIDProvider().getOaidInfo(context);
        }

        // Unknown method names return false, the same value used for failures.
        return false;
    }

    public boolean registerPush(Context context, TIMPushServiceCallback callback) {
        return registerPush(context, true, callback);
    }

    private boolean registerPush(Context context, boolean enableTokenRequestTimeout, TIMPushServiceCallback callback) {
        if (!checkContext(context)) {
            notifyContextInvalid(callback);
            return false;
        }
        // Assigned before requestPushToken so that the result, posted later to the main thread,
        // finds this callback.
        mCallback = callback;
        if (enableTokenRequestTimeout && callback != null) {
            // A null callback is stored unwrapped, so no timeout runs and callbackData only logs
            // "callback failed".
            mCallback = new TIMPushTokenRequestCallback(callback, "Huawei");
        }
        registrar.requestPushToken(mContext);
        return true;
    }
}
