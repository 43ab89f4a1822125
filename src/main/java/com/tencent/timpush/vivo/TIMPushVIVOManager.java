/*
 * Singleton that runs vivo push registration and OAID queries for string-named calls arriving
 * through onCall. Registration stores the caller's callback, wrapped with a timeout unless that is
 * disabled, then asks the registrar for a token. The registrar reports back through callbackData,
 * which posts to the main thread and forwards to the most recently stored callback. The last
 * delivered result and its time are kept, so a request within two seconds of that result replays
 * it instead of registering again.
 */
package com.tencent.timpush.vivo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

public class TIMPushVIVOManager {
    public static final String TAG = TIMPushVIVOManager.class.getSimpleName();
    private static final long MIN_INTERVAL_SINCE_LAST_REQUEST = 2 * 1000;

    private Context mContext = null;
    private volatile TIMPushServiceCallback mCallback = null;
    /**
     * Set only when a result is delivered, not when a request starts, so the throttle window
     * counts from the last answer.
     */
    private volatile long mCallbackTimeForLastRequest = 0;
    private volatile TIMPushErrorBean mResultForLastRequest = null;
    private final TIMPushVIVORegistrar registrar = new TIMPushVIVORegistrar();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the first non-null application context for the life of the singleton; later contexts
     * are ignored once one is stored.
     */
    private boolean checkContext(Context context) {
        if (mContext == null) {
            TIMPushLog.d(TAG, "mContext is null");
            if (context != null) {
                mContext = context.getApplicationContext();
            }
        }

        return mContext != null;
    }

    private static final TIMPushVIVOManager INSTANCE = new TIMPushVIVOManager();

    public static TIMPushVIVOManager getInstance() {
        return INSTANCE;
    }

    private TIMPushVIVOManager() {
    }

    public boolean registerPush(Context context, TIMPushServiceCallback callback) {
        return registerPush(context, true, callback);
    }

    private boolean registerPush(Context context, boolean enableTokenRequestTimeout,
            TIMPushServiceCallback callback) {
        if (!checkContext(context)) {
            notifyContextInvalid(callback);
            return false;
        }

        // Replaces any earlier callback, so a result still in flight goes to the newest caller.
        mCallback = callback;
        if (enableTokenRequestTimeout && callback != null) {
            mCallback = new TIMPushTokenRequestCallback(callback, "VIVO");
        }
        long curTime = System.currentTimeMillis();
        // Throttle example: the last result was delivered at 10000 ms and a new call comes at
        // 11500 ms. Since 12000 > 11500, the stored result is replayed and no new registration
        // starts.
        if (mCallbackTimeForLastRequest + MIN_INTERVAL_SINCE_LAST_REQUEST > curTime) {
            TIMPushLog.d(TAG, "register frequently");
            if (mResultForLastRequest != null) {
                final TIMPushErrorBean result = mResultForLastRequest;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads mCallback when the posted task runs, not when it was posted.
                        if (mCallback != null) {
                            mCallback.onServiceCallback((int) result.getErrorCode(), result.getErrorMessage(), null);
                        }
                    }
                });
            }
            return true;
        }
        registrar.register(mContext);
        return true;
    }

    public void callbackData(final TIMPushErrorBean bean) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null || bean == null) {
                    TIMPushLog.e(TAG, "callback failed");
                    return;
                }
                // Records the time and the result on the main thread just before delivery;
                // registerPush uses both for its throttle check.
                mCallbackTimeForLastRequest = System.currentTimeMillis();
                mResultForLastRequest = bean;
                mCallback.onServiceCallback((int) bean.getErrorCode(), bean.getErrorMessage(), null);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Object onCall(String method, Map<String, Object> param, TIMPushServiceCallback callback) {
        TIMPushLog.d(TAG, "onCall method = " + method);
        if (TextUtils.equals("register", method)) {
            if (param == null) {
                TIMPushLog.e(TAG, "param is null");
                return false;
            }

            Context context = (Context) param.get("context");
            return registerPush(context, isTokenRequestTimeoutEnabled(param), callback);
        } else if (TextUtils.equals("isOAIDSupported", method)) {
            Context context = getOAIDContext(param);
            return new TIMPushVIVOOAIDProvider().isOAIDSupported(context);
        } else if (TextUtils.equals("getOAID", method)) {
            Context context = getOAIDContext(param);
            return new TIMPushVIVOOAIDProvider().getOAID(context);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Context getOAIDContext(Map<String, Object> param) {
        Object value = param == null ? null : param.get("context");
        if (value instanceof Context) {
            return (Context) value;
        }
        return null;
    }

    private boolean isTokenRequestTimeoutEnabled(Map<String, Object> param) {
        Object value = param.get("enableTokenRequestTimeout");
        // The timeout defaults to enabled. Only an actual Boolean false turns it off; a missing
        // key or a value of another type keeps it on.
        return !(value instanceof Boolean) || (Boolean) value;
    }

    private void notifyContextInvalid(TIMPushServiceCallback callback) {
        TIMPushLog.e(TAG, "context is null");
        if (callback != null) {
            callback.onServiceCallback(-1, "Context is null", null);
        }
    }

}
