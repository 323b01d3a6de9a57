package com.tencent.bugly.bugly_transport;

import android.util.Log;

/** The transport's log calls. */
public class LogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
