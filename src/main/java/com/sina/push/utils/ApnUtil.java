package com.sina.push.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

/**
 * 移动网络下首选 APN 的代理认证（wap 代理），没有时为 null
 */
public class ApnUtil {

	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	public static String userProxy(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(PREFERRED_APN_URI, new String[] { "user", "password" }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
				String auth = cursor.getString(0) + ":" + cursor.getString(1);
				return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
			}
		} catch (Exception e) {
			LogUtil.debug("userProxy: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
