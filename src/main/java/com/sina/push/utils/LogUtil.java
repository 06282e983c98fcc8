package com.sina.push.utils;

import android.util.Log;

import com.yixia.vopen.log.CrashUncaughtException;

/**
 * 推送日志，android.util.Log 的包装，tag 带上应用的 appid
 */
public class LogUtil {

	private static String TAG = "SinaPush";

	public static void initTag(String appId) {
		TAG = "SinaPush_" + appId;
	}

	public static void verbose(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void error(String msg, Throwable e) {
		Log.e(TAG, String.valueOf(msg), e);
	}

	/** 异常堆栈转为文本 */
	public static String parseException(Exception e) {
		return CrashUncaughtException.getStackTrace(e);
	}
}
