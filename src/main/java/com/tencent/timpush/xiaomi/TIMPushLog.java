package com.tencent.timpush.xiaomi;

import android.util.Log;

/**
 * Writes the plug-in's log lines to android.util.Log under the caller's tag.
 */
public final class TIMPushLog {
    private TIMPushLog() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
