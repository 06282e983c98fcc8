package com.sina.push.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * sc_get_msgs 的 data 字段：DES/ECB/PKCS5Padding 加密后 Base64 编码
 */
public class DES {

	private SecretKeySpec mKey;

	public DES(String key) {
		mKey = new SecretKeySpec(key.getBytes(), "DES");
	}

	public String decrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, mKey);
		return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
	}
}
