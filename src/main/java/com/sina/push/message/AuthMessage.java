/*
 * Builds the binary authentication request in the field order gdid, app id as four bytes, aid,
 * then user agent.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * 认证请求：[gdid str][appid u32][aid str][ua str]
 */
public class AuthMessage {

	public static final byte TYPE = 0x0C;

	private String gdid;
	private int appId;
	private String aid;
	private String ua;

	public AuthMessage(String gdid, int appId, String aid, String ua) {
		this.gdid = gdid;
		this.appId = appId;
		this.aid = aid;
		this.ua = ua;
	}

	public BinMessage getBinMessage() {
		// Each call takes the next value of the shared SocketManager serial cast to a byte, so the
		// value wraps every 256 messages.
		return new BinMessage.Builder((byte) SocketManager.flag, TYPE, (byte) SocketManager.serial++).addData(gdid)
				.addData(appId, 4).addData(aid).addData(ua).create();
	}

	@Override
	public String toString() {
		// Leaves out the user agent.
		return "AuthMessage gdid:" + gdid + " appId:" + appId + " aid:" + aid;
	}
}
