/*
 * Single shared holder that reads and writes the push connection mode in preferences and answers
 * whether HTTP or socket push is on, with mode 2 counting as both.
 */
package com.sina.push.connection;

import com.sina.push.utils.PreferenceUtil;

public class SwitchTagManager {

	private static SwitchTagManager instance;
	private PreferenceUtil mPref;

	public class ConnectionType {
		public static final int HTTPCONNECTION_OPEN = 0;
		public static final int SOCKETCONNECTION_OPEN = 1;
		public static final int HTTP_AND_SOCKET_CONNECTION_OPEN = 2;
	}

	private SwitchTagManager(PreferenceUtil mPref) {
		this.mPref = mPref;
	}

	/**
	 * 得到 SwitchTagManager 对象
	 * 
	 * @param pref
	 */
	public static synchronized SwitchTagManager getInstance(PreferenceUtil pref) {
		// The first caller's PreferenceUtil is kept; later calls get the same instance and their
		// argument is ignored.
		if (instance == null) {
			instance = new SwitchTagManager(pref);
		}
		return instance;
	}

	/***
	 * 设置全局的链接放式，Http,Socket,Http_Socket同时开电.
	 * 
	 * @param flag
	 */
	public void setConnectType(Integer flag) {
		mPref.setConnectionType(flag);
	}

	/***
	 * 获得当前全局的链接方式.
	 */
	public int getConnectTypeFlag() {
		return mPref.getConnectionType();
	}

	/***
	 * 当前是否为SocketPush链接
	 */
	public boolean isSocketConnectionOpen() {
		int type = getConnectTypeFlag();
		// A stored value outside 0 to 2 makes both this check and isHttpConnectionOpen false.
		return type == ConnectionType.SOCKETCONNECTION_OPEN || type == ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN;
	}

	/***
	 * 当前是否为HTTPPush链接
	 */
	public boolean isHttpConnectionOpen() {
		int type = getConnectTypeFlag();
		return type == ConnectionType.HTTPCONNECTION_OPEN || type == ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN;
	}

}
