/*
 * Routes string-named calls to push registration or OAID lookup through one shared instance. For
 * "register", the first non-null context is cached as the application context, and the caller's
 * callback may be wrapped with a token timeout. A single retry is then posted five seconds out on
 * the main looper, and TIMPushOPPORegistrar starts the SDK registration. Every registration
 * outcome comes back through callbackData, which cancels the pending retry and forwards the code
 * and message to the stored callback.
 */
package com.tencent.timpush.oppo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

public class TIMPushOPPOManager {
    public static final String TAG = "TIMPushOPPOManager";
    /**
     * Written by registerPush and read by callbackData; volatile makes the latest write visible to
     * whichever thread delivers the result.
     */
    private volatile TIMPushServiceCallback mCallback = null;

    private static final TIMPushOPPOManager INSTANCE = new TIMPushOPPOManager();
    private Context mContext = null;

    private final TIMPushOPPORegistrar registrar = new TIMPushOPPORegistrar();

    private Handler mReRegisterPushHandler;
    private Runnable mReRegisterPushRunnable;
    private static final int INTERVAL_REGISTER_PUSH_MILLIS = 5000;

    private TIMPushOPPOManager() {

    }

    /**
     * Only the first usable context is cached, and later calls with a different context keep it.
     * The method returns false only while nothing is cached and the argument is null.
     */
    private boolean checkContext(Context context) {
        if (mContext == null) {
            TIMPushLog.debug(TAG, "mContext is null");
            if (context != null) {
                mContext = context.getApplicationContext();
            }
        }
        return mContext != null;
    }

    public static TIMPushOPPOManager getInstance() {
        return INSTANCE;
    }

    private Context getOAIDContext(Map<String, Object> param) {
        Object value = param == null ? null : param.get("context");
        return value instanceof Context ? (Context) value : null;
    }

    /**
     * Defaults to enabled: a missing or non-Boolean value gives true, so only an explicit
     * Boolean.FALSE turns the timeout off. It assumes param is non-null, which onCall checks
     * first.
     */
    private boolean isTokenRequestTimeoutEnabled(Map<String, Object> param) {
        Object enableTimeout = param.get("enableTokenRequestTimeout");
        return !(enableTimeout instanceof Boolean) || (Boolean) enableTimeout;
    }

    private void notifyContextInvalid(TIMPushServiceCallback callback) {
        TIMPushLog.error(TAG, "context is null");
        if (callback != null) {
            callback.onServiceCallback(-1, "Context is null", null);
        }
    }

    private boolean registerPush(Context context, String appKey, String appSecret, boolean enableTimeout,
                                 TIMPushServiceCallback callback) {
        if (!checkContext(context)) {
            notifyContextInvalid(callback);
            return false;
        }
        mCallback = callback;
        // With no callback there is nothing to time out, so nothing is wrapped. The wrapper starts
        // its 10-second timer as soon as it is built.
        if (enableTimeout && callback != null) {
            mCallback = new TIMPushTokenRequestCallback(callback, "OPPO");
        }
        // The retry is scheduled before register because register can report failure synchronously
        // through callbackData, which then cancels this retry.
        scheduleReRegisterPush();

        registrar.register(appKey, appSecret, mContext);
        return true;
    }

    private void scheduleReRegisterPush() {
        // Drops a retry still pending from an earlier registration, so at most one is queued.
        if (mReRegisterPushHandler != null && mReRegisterPushRunnable != null) {
            mReRegisterPushHandler.removeCallbacks(mReRegisterPushRunnable);
        }
        mReRegisterPushHandler = new Handler(Looper.getMainLooper());
        mReRegisterPushRunnable = new Runnable() {
            @Override
            public void run() {
                registrar.retryRegister();
            }
        };
        mReRegisterPushHandler.postDelayed(mReRegisterPushRunnable, INTERVAL_REGISTER_PUSH_MILLIS);
    }

    public void callbackData(TIMPushErrorBean tokenBean) {
        if (mReRegisterPushHandler != null && mReRegisterPushRunnable != null) {
            mReRegisterPushHandler.removeCallbacks(mReRegisterPushRunnable);
        }
        if (mCallback != null && tokenBean != null) {
            // On success the registrar puts the token in the message field, so the callback gets
            // code 0 with the token as message. The long code is narrowed to int.
            mCallback.onServiceCallback((int) tokenBean.getErrorCode(), tokenBean.getErrorMessage(), null);
        } else {
            TIMPushLog.error(TAG, "callback failed");
        }
    }

    /**
     * Returns a Boolean for register and isOAIDSupported, the provider's result map for getOAID,
     * and false for any other name.
     */
    public Object onCall(String func, Map<String, Object> param, TIMPushServiceCallback callback) {
        TIMPushLog.debug(TAG, "onCall method = " + func);
        if (TextUtils.equals("register", func)) {
            if (param == null) {
                TIMPushLog.error(TAG, "param is null");
                return false;
            }

            Context context = (Context) param.get("context");
            String OPPOAppKey = (String) param.get("OPPOAppKey");
            String OPPOAppSecret = (String) param.get("OPPOAppSecret");
            return registerPush(context, OPPOAppKey, OPPOAppSecret, isTokenRequestTimeoutEnabled(param), callback);
        }
        if (TextUtils.equals("isOAIDSupported", func)) {
            Context context = getOAIDContext(param);
            return new TIMPushOPPOOAIDProvider().isOAIDSupported(context);
        }
        if (TextUtils.equals("getOAID", func)) {
            Context context = getOAIDContext(param);
            return new TIMPushOPPOOAIDProvider().getOAID(context);
        }
        return false;
    }
}
