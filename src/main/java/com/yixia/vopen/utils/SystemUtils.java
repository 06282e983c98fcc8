/*
 * Reads device identifiers, each passed through StringUtils.trim: the device ID, subscriber ID and
 * SIM serial number from TelephonyManager, and the ANDROID_ID secure setting.
 */
package com.yixia.vopen.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class SystemUtils{
	
	public static String getDeviceId(Context ctx){
		// Each telephony getter looks up TelephonyManager again; these reads need the
		// READ_PHONE_STATE permission.
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return StringUtils.trim(tm.getDeviceId());
	}
	
	public static String getIMSI(Context ctx){
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return StringUtils.trim(tm.getSubscriberId());
	}
	
	public static String getSim(Context ctx){
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return StringUtils.trim(tm.getSimSerialNumber());
	}
	
	public static String getAndroidId(Context ctx){
		return StringUtils.trim(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
}
