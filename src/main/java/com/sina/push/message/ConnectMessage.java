/*
 * Binary request sent first to the entry server, carrying gdid and the app id as four bytes;
 * ConnectionState sends it and expects a ConnectPacket in return.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * 接入服务器连接请求：[gdid str][appid u32]
 */
public class ConnectMessage {

	public static final byte TYPE = 0x0A;

	private String gdid;
	private int appId;

	public ConnectMessage(String gdid, int appId) {
		this.gdid = gdid;
		this.appId = appId;
	}

	public BinMessage getBinMessage() {
		// Advances the shared serial counter on every call.
		return new BinMessage.Builder((byte) SocketManager.flag, TYPE, (byte) SocketManager.serial++).addData(gdid)
				.addData(appId, 4).create();
	}

	@Override
	public String toString() {
		return "ConnectMessage gdid:" + gdid + " appId:" + appId;
	}
}
