package com.tencent.timpush.meizu;

import android.util.Log;

/**
 * Writes the plug-in's log lines to android.util.Log under the caller's tag.
 */
public final class TIMPushLog {
    private TIMPushLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
