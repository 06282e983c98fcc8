/*
 * Keeps one private shared-preferences file behind a process-wide singleton and offers typed
 * getters and setters for push settings, account values and device values. initialize writes the
 * host app's identity and intent actions in one commit, and also seeds static caches. Getters such
 * as getAppId, getPackageName and getServiceAction fill those caches from the file on their first
 * empty read, so once a cache is filled they stop reading the file. Device identifiers come from
 * system services or helper utilities and are cached the same way. The aid, the report-aid flag
 * and the connection type live in the SinaPushDB key-value store, not in the preferences file.
 */
package com.sina.push.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sina.push.connection.SwitchTagManager.ConnectionType;

public final class PreferenceUtil {
	/**
	 * Opened once in the constructor; every write goes through its editor and commit, which writes
	 * to disk synchronously.
	 */
	private SharedPreferences mPrefenrence;
	private Context mContext;
	public final static String PREFERENCES_NAME = "sina_push_pref";
	public static final String LAST_CHECK_LOGGABLE_ANCHOR = "key.last.check.loggable.time";
	public static final String LAST_UPLOAD_LOG_ANCHOR = "key.last.upload.log.time";
	private static final String KEY_CLIENT_LOGGABLE = "key.client.loggable";
	private static final String KEY_APPID = "key.appid";
	public static final String KEY_C = "key.weibo.c";
	public static final String KEY_S = "key.weibo.s";
	public static final String KEY_GDID = "key.gdid";
	public static final String KEY_PACKAGE_NAME = "key.package.name";
	private static final String KEY_CLIENT_UA = "key.client.ua";
	public static final String KEY_LANG = "key.lang";
	public static final String KEY_GSID = "key.gsid";
	public static final String KEY_UID = "key.uid";
	private static final String KEY_SERVICE_ACTION = "key.service.action";
	private static final String KEY_MSG_RECEIVER_ACTION = "key.msg.receiver.action";
	/**
	 * The Context passed on the first getInstance call is kept for the life of the process, and
	 * contexts passed on later calls are ignored.
	 */
	private static PreferenceUtil instance = null;
	public static final String KEY_PUSH_SERVICE_ENABLED = "key.push.service.enabled";
	private static final String KEY_WM = "key.wm"; 
	private static final String KEY_FROM = "key.from";
	public static final String KEY_CAN_PUSH = "key.can.push";
	/**
	 * These caches are static, so one value per process is shared by every caller; initialize sets
	 * them, or their getters fill them on a first empty read.
	 */
	private static String packageName = null;
	private static String aid = null;
	private static String client_ua = null;
	private static String device_imei = null;
	private static String device_mac = null;
	private static String device_serial = null;
	private static String serviceAction = null;
	private static String msgReceiverAction = null;
	private static String appId;
	
	private PreferenceUtil(Context context) {
		mPrefenrence = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		mContext = context;
	}

	/**
	 * Synchronized so that concurrent first calls still build only one instance.
	 */
	public synchronized static PreferenceUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceUtil(context);
		}
		return instance;
	}

	/**
	 * Stores a string under any key and commits synchronously; putPackageAppID also uses this with
	 * package names as keys.
	 */
	public void put(String name, String value) {
		SharedPreferences.Editor editor = mPrefenrence.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String get(String name) {
		return mPrefenrence.getString(name, null);
	}

	/**
	 * Returns 0 when the key is absent, so a time anchor that was never set reads as far in the
	 * past.
	 */
	public long getLong(String key) {
		return mPrefenrence.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		SharedPreferences.Editor editor = mPrefenrence.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = mPrefenrence.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Writes all eight values in one editor batch with a single commit. lang, wm and from go only
	 * to the file, while appid, package name, ua and the two actions also update the static caches
	 * so their getters skip the file.
	 */
	public void initialize(String appid, String packteName, String lang,
			String ua, String serviceAction, String msgRecvAction, String wm, String from) {
		SharedPreferences.Editor editor = mPrefenrence
				.edit();
		this.appId = appid;
		editor.putString(KEY_APPID, appid);
		this.packageName = packteName;
		editor.putString(KEY_PACKAGE_NAME, packteName);
		editor.putString(KEY_LANG, lang);
		this.client_ua = ua;
		editor.putString(KEY_CLIENT_UA, ua);
		this.serviceAction = serviceAction;
		editor.putString(KEY_SERVICE_ACTION, serviceAction);
		this.msgReceiverAction = msgRecvAction;
		editor.putString(KEY_MSG_RECEIVER_ACTION, msgRecvAction);
		editor.putString(KEY_WM, wm);
		editor.putString(KEY_FROM, from);
		editor.commit();

	}

	public boolean isPushOpen() {
		// KEY_CAN_PUSH defaults to "1", so push counts as open until setCanPushFlag stores
		// something else; the check is exact string equality, so "true" or "01" counts as closed.
		return getCanPushFlag().equals("1");
	}

	public void setCanPushFlag(String flag) {
		put(KEY_CAN_PUSH, flag);
	}

	public String getCanPushFlag() {
		// Looks up the same named file again instead of using mPrefenrence, so it reads the same
		// data.
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getString(KEY_CAN_PUSH, "1");
	}

	public void setPushServiceEnabled(boolean enabled) {
		SharedPreferences.Editor editor = mPrefenrence
				.edit();
		editor.putBoolean(KEY_PUSH_SERVICE_ENABLED, enabled);
		editor.commit();
	}

	public boolean isPushServiceEnabled() {
		// Reads false until setPushServiceEnabled(true) has been called.
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getBoolean(KEY_PUSH_SERVICE_ENABLED, false);
	}
	public boolean isGdidExist() {
		// With the empty-string default, a gdid counts as present only after setGdid stores
		// non-empty text.
		return !TextUtils.isEmpty(getGdid());
	}
	public String getGdid() {
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getString(KEY_GDID, "");
	}
	public void setGdid(String gdid) {
		put(KEY_GDID, gdid);
	}

	public String getAppId() {
		// Only null triggers the lookup, so if the key is absent the cache becomes "" and is never
		// read from the file again.
		if(appId==null){
			appId =  mPrefenrence
					.getString(KEY_APPID, "");
		}
		return appId;
	}

	public String getGsid() {
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getString(KEY_GSID, "");
	}

	public long getUid() {
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getLong(KEY_UID, 0);
	}
	public boolean isUserExisted() {
		boolean existed = false;
		LogUtil.debug("isUserExisted gsid = " + instance.getGsid());
		LogUtil.debug("isUserExisted uid = " + instance.getUid());
		// Both a non-empty gsid and a uid above 0 are required; for example, a stored gsid with
		// uid 0 gives false. The constructor is private, so instance is this same object.
		if (!TextUtils.isEmpty(instance.getGsid())
				&& instance.getUid() > 0) {
			existed = true;
		}
		return existed;
	}

	public String getC() {
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getString(KEY_C, "");
	}

	public String getS() {
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getString(KEY_S, "");
	}
	public String getPackageName() {
		// Unlike getAppId, this reads the file again while the cache is empty, so a value stored
		// later is still picked up.
		if (TextUtils.isEmpty(packageName)) {
			packageName = mPrefenrence.getString(KEY_PACKAGE_NAME, "");
		}
		return packageName;
	}

	public String getClient_ua() {
		if (TextUtils.isEmpty(client_ua)) {
			client_ua = mPrefenrence
					.getString(KEY_CLIENT_UA, "");
		}
		return client_ua;
	}
	public String getLang() {
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getString(KEY_LANG, null);
	}


	public String getDevice_imei() {
		// The IMEI comes from TelephonyManager and is cached once non-empty; a null or empty
		// result is tried again on the next call.
		if (TextUtils.isEmpty(device_imei)) {
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			device_imei = tm.getDeviceId();
		}
		return device_imei;
	}

	public String getDevice_serial() {
		if (TextUtils.isEmpty(device_serial)) {
			device_serial = SinaPushUtil.getDeviceSerial(mContext);
		}
		return device_serial;
	}

	public String getDevice_Mac() {
		// The MAC comes from the current Wi-Fi connection info; it stays null when no info is
		// returned and is tried again on the next call.
		if (TextUtils.isEmpty(device_mac)) {
			WifiManager wifi = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = null;
			info = wifi.getConnectionInfo();
			if (info != null) {
				device_mac = info.getMacAddress();
			}
		}
		return device_mac;
	}

	public String getServiceAction() {
		if (TextUtils.isEmpty(serviceAction)) {
			serviceAction = mPrefenrence.getString(KEY_SERVICE_ACTION,
					"");
		}
		return serviceAction;
	}

	public String getMsgRecvAction() {
		if (TextUtils.isEmpty(msgReceiverAction)) {
			msgReceiverAction = mPrefenrence.getString(
					KEY_MSG_RECEIVER_ACTION, "");
		}
		return msgReceiverAction;
	}

	/**
	 * 保存packageName和appid的对应关系，即谁调用了sdk
	 */
	public void putPackageAppID(String packageName, int AppID) {
		// The package name itself is the preference key, so it shares the key space with the fixed
		// key.* entries; the id is stored as decimal text.
		put(packageName, String.valueOf(AppID));
	}

	/**
	 * 根据包名获取appid
	 */
	public String getAppIDByPackage(String packageName) {
		// Returns null for a package whose id was never stored.
		return get(packageName);
	}

	/**
	 * 获取调用sdk的的app的appid
	 */
	public String getRunningAppID(Context context) {
		// Looks up the id that putPackageAppID stored for the package SinaPushUtil reports as
		// running, or null if there is none.
		String pkgName = SinaPushUtil.getRunningPacketName(context);
		return get(pkgName);
	}
	public boolean isClientLoggable() {
		return mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).getBoolean(KEY_CLIENT_LOGGABLE, false);
	}

	public void setClientLoggable(boolean loggable) {
		SharedPreferences.Editor editor = mPrefenrence
				.edit();
		editor.putBoolean(KEY_CLIENT_LOGGABLE, loggable);
		editor.commit();
	}

	public String getWM() {
		return mPrefenrence.getString(KEY_WM, "");
	}

	public String getFROM() {
		return mPrefenrence.getString(KEY_FROM, "");
	}
	public void setAid(String aid) {
		// The cache is always updated, but the store only for a non-empty aid; after setting an
		// empty aid, the next getAid reloads the stored value.
		this.aid = aid;
		if (!TextUtils.isEmpty(aid)) {
			SinaPushDB.getInstance(mContext).updateValueByKey(SinaPushDB.KEY_AID, aid);
		}
	}

	public String getAid() {
		if (TextUtils.isEmpty(aid)) {
			aid = SinaPushDB.getInstance(mContext).getValueByKey(SinaPushDB.KEY_AID);
		}
		return aid;
	}

	public boolean isNeedReportAid() {
		// True only when the stored text is exactly "1".
		return SinaPushDB.getInstance(mContext).getValueByKey(SinaPushDB.KEY_NEED_REPORT_AID).equals("1");
	}

	/**
	 * 设置是否需要上报AID
	 */
	public void setNeedReportAid(String value) {
		SinaPushDB.getInstance(mContext).updateValueByKey(SinaPushDB.KEY_NEED_REPORT_AID,
				value);
	}
	public void setConnectionType(int connType) {
		try {
			// Stored as decimal text; any failure from the store is printed and swallowed.
			SinaPushDB.getInstance(mContext).updateValueByKey(
					SinaPushDB.KEY_CONNECTION_TYPE, String.valueOf(connType));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getConnectionType() {
		// This default is returned whenever reading or parsing fails; for example, a value that
		// was never set cannot be parsed as a number, so the method returns SOCKETCONNECTION_OPEN.
		int result = ConnectionType.SOCKETCONNECTION_OPEN;
		try {
			String connTypeStr = SinaPushDB.getInstance(mContext)
					.getValueByKey(SinaPushDB.KEY_CONNECTION_TYPE);
			result = Integer.parseInt(connTypeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
