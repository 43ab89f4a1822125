/*
 * Routes string-named calls (register, device check, OAID support and OAID lookup) from the push
 * framework to Meizu-specific helpers through one shared instance. The instance keeps the first
 * usable application context and the current result callback. registerPush stores both before
 * handing off to the registrar, and any registration failure comes back through callbackData to
 * that stored callback. When the token timeout is on, the caller's callback is wrapped so that
 * only the first of a real result or a 10-second timeout reaches it.
 */
package com.tencent.timpush.meizu;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class TIMPushMeiZuManager {
    public static final String TAG = "TIMPushMeiZuManager";

    private static final TIMPushMeiZuManager INSTANCE = new TIMPushMeiZuManager();
    private final TIMPushMeiZuRegistrar registrar = new TIMPushMeiZuRegistrar();
    /**
     * Volatile so that the value written in registerPush is seen by callbackData on any thread.
     */
    private volatile TIMPushServiceCallback mCallback = null;
    private Context mContext;

    // Keep the constructor private to prevent instantiation of the singleton manually.
    private TIMPushMeiZuManager() {

    }

    /**
     * 判断当前 Context 是否可用
     */
    private boolean checkContext(Context appContext) {
        // Only the first non-null context is kept, and it is stored as the application context;
        // once it is set, later arguments are ignored.
        if (mContext == null) {
            TIMPushLog.debug(TAG, "mContext is null");
            if (appContext != null) {
                mContext = appContext.getApplicationContext();
            }
        }
        return mContext != null;
    }

    public static TIMPushMeiZuManager getInstance() {
        return INSTANCE;
    }

    private void notifyContextInvalid(TIMPushServiceCallback callback) {
        TIMPushLog.error(TAG, "context is null");

        if (callback != null) {
            callback.onServiceCallback(-1, "Context is null", null);
        }
    }

    /**
     * callback the register result
     *
     * @param errBean data
     */
    public void callbackData(TIMPushErrorBean errBean) {
        if (mCallback != null && errBean != null) {
            // The long code is narrowed to int, so the registrar's -1L arrives as -1.
            mCallback.onServiceCallback((int) errBean.getErrorCode(), errBean.getErrorMessage(), null);
        } else {
            TIMPushLog.error(TAG, "callback failed");
        }
    }

    /**
     * 分发方法调用
     * @param methodName 方法名
     * @param params 参数
     * @param callback 回调监听
     */
    public Object onCall(String methodName, Map<String, Object> params, TIMPushServiceCallback callback) {
        TIMPushLog.debug(TAG, "onCall method = " + methodName);
        if (TextUtils.equals("register", methodName)) {
            if (params == null) {
                TIMPushLog.error(TAG, "param is null");
                return Boolean.FALSE;
            }
            return registerPush((Context) params.get("context"),
                    (String) params.get("meiZuAppId"),
                    (String) params.get("meiZuAppKey"),
                    isTokenRequestTimeoutEnabled(params),
                    callback);
        } else if (TextUtils.equals("isMeiZuDeviceMethod", methodName)) {
            // No context is passed here, so the answer relies on a context saved by an earlier
            // registerPush.
            return isMeiZuDevice(null);
        } else if (TextUtils.equals("isOAIDSupported", methodName)) {
            // Null params or a non-Context value give a null context; isProviderAvailable then
            // returns false, and queryOaid returns a map with an error entry.
            Context context = getOAIDContext(params);
            TIMPushMeiZuOAIDProvider provider = new TIMPushMeiZuOAIDProvider();
            return provider.isProviderAvailable(context);
        } else if (TextUtils.equals("getOAID", methodName)) {
            Context context = getOAIDContext(params);
            TIMPushMeiZuOAIDProvider provider = new TIMPushMeiZuOAIDProvider();
            return provider.queryOaid(context);
        }
        return Boolean.FALSE;
    }

    private Context getOAIDContext(Map<String, Object> params) {
        Object context = params == null ? null : params.get("context");
        return context instanceof Context ? (Context) context : null;
    }

    /**
     * register MeiZu push
     *
     * @param appContext context
     * @param appId appid
     * @param appKey appKey
     * @param callback callback
     * @return true
     */
    public boolean registerPush(Context appContext, String appId, String appKey, TIMPushServiceCallback callback) {
        return registerPush(appContext, appId, appKey, true, callback);
    }

    private boolean registerPush(Context appContext, String appId, String appKey,
                                 boolean enableTokenRequestTimeout, TIMPushServiceCallback callback) {
        if (!checkContext(appContext)) {
            notifyContextInvalid(callback);
            return false;
        }
        // The callback must be set before registrar.register runs, because that call reports an
        // exception synchronously through callbackData, which reads mCallback.
        mCallback = callback;
        // With a null callback nothing is wrapped, so no timeout is scheduled.
        if (enableTokenRequestTimeout && callback != null) {
            mCallback = new TIMPushTokenRequestCallback(callback, "Meizu");
        }
        registrar.register(appId, appKey, mContext);
        return true;
    }

    private boolean isTokenRequestTimeoutEnabled(Map<String, Object> params) {
        Object value = params.get("enableTokenRequestTimeout");
        // Only an explicit Boolean.FALSE disables the timeout; a missing key, null, or the string
        // "false" all give true.
        return !(value instanceof Boolean) || (Boolean) value;
    }

    /**
     * 判断是否为魅族设备的方法
     */
    private boolean isMeiZuDevice(Context appContext) {
        checkContext(appContext);
        return registrar.isMeiZuDevice(mContext);
    }
}
