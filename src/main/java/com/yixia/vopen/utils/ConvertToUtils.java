/*
 * Lenient string-to-int parsing and dip-to-pixel conversion.
 */
package com.yixia.vopen.utils;

import android.content.Context;

public class ConvertToUtils {

	/** 空或非数字返回 0 */
	public static int toInt(String str) {
		try {
			// trim turns null into "", which parseInt rejects. " 42 " gives 42, while "4.2" or
			// "3000000000" (past int range) gives 0.
			return Integer.parseInt(StringUtils.trim(str));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int dipToPX(Context ctx, int dip) {
		// Adding 0.5 before the cast rounds to nearest: 3 dip at density 1.5 is 4.5, plus 0.5 is
		// 5.0, giving 5.
		return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
