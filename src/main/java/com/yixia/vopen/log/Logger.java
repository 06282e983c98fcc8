package com.yixia.vopen.log;

import android.util.Log;

/**
 * 日志，android.util.Log 的简单包装
 */
public class Logger {

    private static final String TAG = "VOpen";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void printStackTrace(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
