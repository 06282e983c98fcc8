/*
 * Binary gateway login request that LoginState builds from stored preferences.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * 网关登录请求：[aid str][appid u32][uid u64][gsid str][c str][s str]
 */
public class LoginMessage {

	public static final byte TYPE = 0x0E;

	private String aid;
	private int appId;
	private long uid;
	private String gsid;
	private String c;
	private String s;

	public LoginMessage(String aid, int appId, long uid, String gsid, String c, String s) {
		this.aid = aid;
		this.appId = appId;
		this.uid = uid;
		this.gsid = gsid;
		this.c = c;
		this.s = s;
	}

	public BinMessage getBinMessage() {
		// uid is written with addLongData and the app id as a fixed four-byte int, while the
		// remaining fields use addData in the listed order.
		return new BinMessage.Builder((byte) SocketManager.flag, TYPE, (byte) SocketManager.serial++).addData(aid)
				.addData(appId, 4).addLongData(uid).addData(gsid).addData(c).addData(s).create();
	}

	@Override
	public String toString() {
		// Leaves out gsid, c and s.
		return "LoginMessage aid:" + aid + " appId:" + appId + " uid:" + uid;
	}
}
