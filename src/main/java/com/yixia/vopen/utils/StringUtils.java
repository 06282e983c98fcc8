/*
 * Null-tolerant string helpers, URL encoding, and duration and date formatting.
 */
package com.yixia.vopen.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** null 返回 "" */
	public static String trim(String str) {
		return str == null ? "" : str.trim();
	}

	/** URL 编码 (UTF-8) */
	public static String encode(String str) {
		try {
			// URLEncoder turns spaces into "+", and null becomes "" through trim before encoding.
			return URLEncoder.encode(trim(str), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	/** 毫秒转为 mm:ss，有小时时为 hh:mm:ss */
	public static String generateTime(long time) {
		// Worked example: 3,725,000 ms is 3725 s, so 5 s, 2 min and 1 h give "01:02:05". 65,000 ms
		// gives "01:05", and leftover milliseconds are dropped.
		int totalSeconds = (int) (time / 1000);
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/** 时间戳转为日期时间 */
	public static String formatDateTime(long time) {
		// A formatter is made per call because SimpleDateFormat instances are not thread-safe. It
		// uses the device's default time zone, while Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
	}

	/** 当前时间 HH:mm */
	public static String currentTimeString() {
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
	}
}
