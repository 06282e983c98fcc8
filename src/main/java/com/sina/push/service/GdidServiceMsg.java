/*
 * Carries a gdid value between the push service and a client app. The constructor fixes the type
 * to the gdid request type, getParams writes app id, type and gdid into the inherited params
 * bundle, and parserFromBundle reads the same three keys back.
 */
package com.sina.push.service;

import android.os.Bundle;

/**
 * @description:此类作为服务分发消息的类，封装ServiceMsg的基本属性及方法，提供serviceMsg的自定义序列化于反序列化操作
 */
public class GdidServiceMsg extends ServiceMsg {
	/**
	 * gdid
	 */
	public static final String KEY_GDID = "key.gdid";

	private String gdid;

	public GdidServiceMsg() {
		this.setType(ServiceConnMgr.MSG_TYPE_GET_GDID);
	}

	@Override
	public Bundle getParams() {
		params.putString("appid", getAppId());
		params.putInt("type", getType());
		params.putString(KEY_GDID, getGdid());

		return params;
	}

	@Override
	public ServiceMsg parserFromBundle(Bundle bundle) {
		setAppId(bundle.getString("appid"));
		setType(bundle.getInt("type"));
		setGdid(bundle.getString(KEY_GDID));
		return this;
	}

	public String getGdid() {
		return gdid;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}
}
