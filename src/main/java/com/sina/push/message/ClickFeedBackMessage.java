/*
 * Binary click-feedback message that SinaPushService sends when a notification click is reported;
 * its fields are msgid, aid and the app id as four bytes.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * 通知点击反馈：[msgid str][aid str][appid u32]，服务器以 ClickResult 确认
 */
public class ClickFeedBackMessage {

	public static final byte TYPE = 0x16;

	private String msgid;
	private String aid;
	private int appId;

	public ClickFeedBackMessage(String msgid, String aid, int appId) {
		this.msgid = msgid;
		this.aid = aid;
		this.appId = appId;
	}

	/**
	 * DataState removes the pending feedback entry under the msgID of the ClickMsgPacket it
	 * receives.
	 */
	public String getMsgid() {
		return msgid;
	}

	public BinMessage getBinMessage() {
		return new BinMessage.Builder((byte) SocketManager.flag, TYPE, (byte) SocketManager.serial++).addData(msgid)
				.addData(aid).addData(appId, 4).create();
	}

	@Override
	public String toString() {
		return "ClickFeedBackMessage msgid:" + msgid + " aid:" + aid + " appId:" + appId;
	}
}
