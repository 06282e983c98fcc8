/*
 * Click-feedback reply; DataState reads only msgID to drop the pending feedback, and result has no
 * getter.
 */
package com.sina.push.response;

/**
 * 点击反馈结果
 */
public class ClickMsgPacket extends Packet {

	private String msgID;

	private int result;

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
