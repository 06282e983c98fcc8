/*
 * Base for messages between the push service and its clients; subclasses fill params in getParams
 * and read them back in parserFromBundle.
 */
package com.sina.push.service;

import android.os.Bundle;

/**
 * 服务与其 Messenger 客户端之间传递的消息，type 即 Message.what
 */
public abstract class ServiceMsg {

	/**
	 * Each instance starts with its own empty Bundle.
	 */
	protected Bundle params = new Bundle();

	private String appId;

	private int type;

	/**
	 * Starts at 0 and only grows through addRetryCount.
	 */
	private int retryCount;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void addRetryCount() {
		retryCount++;
	}

	public abstract Bundle getParams();

	public abstract ServiceMsg parserFromBundle(Bundle bundle);
}
