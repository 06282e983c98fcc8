/*
 * Serializable so it can travel as an Intent extra; SinaPushService reads it under a key that ends
 * in the app id.
 */
package com.sina.push.model;

import java.io.Serializable;

/**
 * 通知点击反馈，随广播交给推送服务
 */
public class ClickFeedBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String msgId;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
