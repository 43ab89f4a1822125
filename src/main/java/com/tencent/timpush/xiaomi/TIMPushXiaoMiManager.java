/*
 * Dispatches string-named operations (region, register, OAID queries) to the registrar and the
 * OAID helper, and routes registration results back to one stored callback on the main thread.
 * Registration caches the application context on first use and may wrap the callback in a timeout
 * wrapper. If the last delivered result is under seven seconds old, it replays that result instead
 * of registering again. callbackData records each result's time and content for that check; the
 * shared fields are volatile because they are read from caller threads and from the main thread.
 */
package com.tencent.timpush.xiaomi;

import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.ENABLE_TOKEN_REQUEST_TIMEOUT;
import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.METHOD_REGISTER;
import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.METHOD_SET_XIAOMI_PUSH_REGION;
import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.PARAM_CONTEXT;
import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.XIAOMI_APPID;
import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.XIAOMI_APPKEY;
import static com.tencent.timpush.xiaomi.TIMPushXiaoMiConstants.XIAOMI_PUSH_REGION_KEY;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

/**
 * xiaomi push管理类
 */
public class TIMPushXiaoMiManager {
    public static final String TAG = TIMPushXiaoMiManager.class.getSimpleName();

    private Context mContext;
    /**
     * Holds only the callback of the latest register call; a newer call replaces it, so earlier
     * callers get no later results.
     */
    private volatile TIMPushServiceCallback mCallback = null;
    /**
     * Stays zero until the first result is delivered, so the first register always reaches the
     * registrar, since 0 + 7000 is far below the current time.
     */
    private volatile long mCallbackTimeForLastRequest = 0L;
    private volatile TIMPushErrorBean mResultForLastRequest = null;

    private final TIMPushXiaoMiRegistrar registrar = new TIMPushXiaoMiRegistrar();

    private TIMPushXiaoMiManager() {
    }

    private static final TIMPushXiaoMiManager INSTANCE = new TIMPushXiaoMiManager();

    public static TIMPushXiaoMiManager getInstance() {
        return INSTANCE;
    }

    public void callbackData(final TIMPushErrorBean bean) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is recorded while no callback is set, so such a result does not feed the
                // replay check.
                if (mCallback != null && bean != null) {
                    mCallbackTimeForLastRequest = System.currentTimeMillis();
                    mResultForLastRequest = bean;
                    mCallback.onServiceCallback((int) bean.getErrorCode(), bean.getErrorMessage(), null);
                }
            }
        });
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 调用入口，通过参数选择具体操作
     * @param method 操作名
     * @param params 参数
     * @param callback 回调
     * @return 操作结果
     */
    public Object onCall(String method, Map<String, Object> params, TIMPushServiceCallback callback) {
        TIMPushLog.i(TAG, "onCall method = " + method);

        boolean result;
        if (TextUtils.equals(METHOD_SET_XIAOMI_PUSH_REGION, method)) {
            // A Number of any type is accepted and truncated by intValue; for example, 2.7 gives
            // region 2.
            if (null != params && params.get(XIAOMI_PUSH_REGION_KEY) instanceof Number) {
                Number regionNumber = (Number) params.get(XIAOMI_PUSH_REGION_KEY);
                int region = regionNumber.intValue();
                if (region < 0 || region > 3) {
                    result = false;
                    TIMPushLog.e(TAG, "invalid Xiaomi push region = " + region);
                } else {
                    this.setRegion(region);
                    return true;
                }
            } else {
                result = false;
                TIMPushLog.e(TAG, "invalid Xiaomi push region param");
            }

        } else if (TextUtils.equals(METHOD_REGISTER, method)) {
            if (params == null) {
                TIMPushLog.e(TAG, "param is null");
                // params must be non-null here. Values are cast directly, so a value of the wrong
                // type under these keys throws ClassCastException.
                return false;
            }
            Context context = (Context) params.get(PARAM_CONTEXT);
            String appId = (String) params.get(XIAOMI_APPID);
            String appKey = (String) params.get(XIAOMI_APPKEY);
            boolean enableTimeout = isTokenRequestTimeoutEnabled(params);
            return this.registerPush(context, appId, appKey, enableTimeout, callback);
        } else if (TextUtils.equals("isOAIDSupported", method)) {
            // Both OAID branches return the helper's own result, a Boolean or a Map. A missing or
            // non-Context value becomes null.
            Context ctx = getOAIDContext(params);
            return new TIMPushXiaoMiOAIDProvider().isOAIDSupported(ctx);
        } else if (TextUtils.equals("getOAID", method)) {
            Context ctx = getOAIDContext(params);
            return new TIMPushXiaoMiOAIDProvider().fetchOAID(ctx);
        } else {
            result = false;
        }
        return result;
    }

    private Context getOAIDContext(Map<String, Object> params) {
        Object value = params == null ? null : params.get("context");
        return value instanceof Context ? (Context) value : null;
    }

    private boolean isTokenRequestTimeoutEnabled(Map<String, Object> params) {
        Object value = params.get(ENABLE_TOKEN_REQUEST_TIMEOUT);
        // Only an explicit Boolean false turns the timeout off; a missing key or a value of
        // another type, such as the string "false", leaves it on.
        return !(value instanceof Boolean) || (Boolean) value;
    }

    public boolean registerPush(Context context, String appId, String appKey, TIMPushServiceCallback callback) {
        return registerPush(context, appId, appKey, true, callback);
    }

    public void setRegion(int region) {
        registrar.setRegion(region);
    }

    /**
     * 注册入口
     * @param context 上下文
     * @param appId 应用id
     * @param appKey 应用key
     */
    private boolean registerPush(Context context, String appId, String appKey, boolean enableTimeout, TIMPushServiceCallback callback) {
        // The passed context matters only while none is cached; later calls use the cached
        // application context even if they pass a different one.
        if (!checkContext(context)) {
            notifyContextInvalid(callback);
            return false;
        }

        this.mCallback = callback;
        if (enableTimeout && callback != null) {
            // The wrapper's timer starts here, even when the result is then replayed from the
            // cache.
            this.mCallback = new TIMPushTokenRequestCallback(callback, "Xiaomi");
        }

        long currentTime = System.currentTimeMillis();
        // 距上次回调不足间隔时间时不重新注册，直接回调上次的结果
        if (mCallbackTimeForLastRequest + MIN_INTERVAL_SINCE_LAST_REQUEST > currentTime) {
            TIMPushLog.i(TAG, "register frequently");

            if (mResultForLastRequest != null) {
                final TIMPushErrorBean lastResult = mResultForLastRequest;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onServiceCallback((int) lastResult.getErrorCode(), lastResult.getErrorMessage(), null);
                        }
                    }
                });
            }
            return true;
        } else {
            // Registration uses the cached application context, not the context argument; the
            // registrar reports its own failures through callbackData.
            registrar.register(mContext, appId, appKey);
            return true;
        }
    }

    /**
     * 两次注册请求之间的最小间隔（毫秒）
     */
    private static final long MIN_INTERVAL_SINCE_LAST_REQUEST = 7000;

    /**
     * 检查context是否可用
     *
     * @param context
     * @return 返回检查是否通过
     */
    private boolean checkContext(Context context) {
        if (mContext == null) {
            TIMPushLog.i(TAG, "mContext is null");
            if (context != null) {
                mContext = context.getApplicationContext();
            }
        }
        return mContext != null;
    }

    /**
     * context非法提示
     *
     * @param callback
     */
    private void notifyContextInvalid(TIMPushServiceCallback callback) {
        TIMPushLog.e(TAG, "context is null");
        if (callback != null) {
            // Runs on the caller's thread and bypasses mCallback, so this error is neither
            // recorded nor replayed.
            callback.onServiceCallback(-1, "Context is null", null);
        }
    }
}
