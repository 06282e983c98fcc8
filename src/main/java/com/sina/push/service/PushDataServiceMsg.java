/*
 * Wraps a PushDataPacket for delivery to a client app. The type is fixed to the push data type,
 * getParams writes app id, type and the packet as a Parcelable into the inherited params bundle,
 * and parserFromBundle restores them and returns this.
 */
package com.sina.push.service;

import android.os.Bundle;

import com.sina.push.response.PushDataPacket;

/**
 * @description:此类作为服务分发消息的类，封装ServiceMsg的基本属性及方法，提供serviceMsg的自定义序列化于反序列化操作
 */
public class PushDataServiceMsg extends ServiceMsg {
	/**
	 * payload推送消息
	 */
	public static final String KEY_PAYLOAD = "payload";

	private PushDataPacket payload;

	public PushDataServiceMsg() {
		this.setType(ServiceConnMgr.MSG_TYPE_ON_PUSH_DATA);
	}

	@Override
	public Bundle getParams() {
		params.putString("appid", getAppId());
		params.putInt("type", getType());
		params.putParcelable(KEY_PAYLOAD, getPayload());

		return params;
	}

	@Override
	public PushDataServiceMsg parserFromBundle(Bundle bundle) {
		setAppId(bundle.getString("appid"));
		setType(bundle.getInt("type"));
		setPayload((PushDataPacket) bundle.getParcelable(KEY_PAYLOAD));
		return this;
	}

	public PushDataPacket getPayload() {
		return payload;
	}

	public void setPayload(PushDataPacket pd) {
		payload = pd;
	}
}
