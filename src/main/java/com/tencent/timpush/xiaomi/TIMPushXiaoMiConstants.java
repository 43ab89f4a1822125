/*
 * Holds the method names, parameter and result keys, error code and timeout shared by the plugin's
 * classes. The method names select branches in the manager's onCall, and the param keys name
 * entries in its params map.
 */
package com.tencent.timpush.xiaomi;

/**
 * 常量
 */
public final class TIMPushXiaoMiConstants {
    public static final String TIM_XIAOMI_PUSH_PLUGIN_NAME = "tim_xiaomi_push_plugin";
    public static final String TIM_XIAOMI_PUSH_PLUGIN_VERSION = "9.1.7824";

    // method
    public static final String METHOD_SET_XIAOMI_PUSH_REGION = "setXiaoMiPushRegion";

    public static final String METHOD_REGISTER = "register";

    public static final String METHOD_IS_OAID_SUPPORTED = "isOAIDSupported";

    public static final String METHOD_GET_OAID = "getOAID";

    // param key
    public static final String XIAOMI_APPID = "xiaoMiAppId";
    public static final String XIAOMI_APPKEY = "xiaomiAppKey";
    /**
     * The value must be a Number whose int value lies from 0 to 3, or the region call returns
     * false.
     */
    public static final String XIAOMI_PUSH_REGION_KEY = "xiaoMiPushRegionKey";
    public static final String PARAM_CONTEXT = "context";
    public static final String RESULT_OAID = "oaid";
    public static final String RESULT_ERROR = "error";

    public static final int ERR_REGISTER_PUSH_FAILED_TIMEOUT = 800008;


    /**
     * Ten seconds; the token request wrapper schedules its timeout task with this delay.
     */
    public static final long TOKEN_REQUEST_TIMEOUT_MS = 10_000L;

    public static final String ENABLE_TOKEN_REQUEST_TIMEOUT = "enableTokenRequestTimeout";

    // Xiaomi specific keys
    public static final String METHOD_ON_XIAOMI_NOTIFICATION_CLICKED = "onXiaomiNotificationClicked";
    public static final String XIAOMI_CLICK_INTENT_KEY = "xiaomiClickIntentKey";
    private TIMPushXiaoMiConstants() {
    }
}
