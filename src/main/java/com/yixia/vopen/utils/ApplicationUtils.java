/*
 * Reads this app's versionName from its PackageInfo, returning "" when the package lookup fails.
 */
package com.yixia.vopen.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class ApplicationUtils {

	public static String getVerName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
}
