/*
 * Thin pass-throughs to android.util.Log at debug and error level, with tag and message unchanged.
 */
package com.android.bt.scale.common.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
