package com.sina.push.utils;

import com.yixia.vdownloader.utils.Crypto;

/**
 * 16位 MD5（32位十六进制摘要的中间16位）
 */
public class MD5 {

	public static String hexdigest16(String str) {
		return Crypto.md5(str).substring(8, 24);
	}
}
