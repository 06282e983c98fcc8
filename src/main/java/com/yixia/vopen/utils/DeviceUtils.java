/*
 * Screen width and height in pixels from the display metrics, which follow the current
 * orientation, and a check for API level 11 or later.
 */
package com.yixia.vopen.utils;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
