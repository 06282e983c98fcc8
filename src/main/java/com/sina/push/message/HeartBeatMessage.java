/*
 * Binary heartbeat carrying aid and the app id as four bytes; a HeartBeatPacket read by DataState
 * cancels the heartbeat timeout timer.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * 心跳：[aid str][appid u32]
 */
public class HeartBeatMessage {

	public static final byte TYPE = 0x10;

	private String aid;
	private int appId;

	public HeartBeatMessage(String aid, int appId) {
		this.aid = aid;
		this.appId = appId;
	}

	public BinMessage getBinMessage() {
		// Every call consumes a serial number, so build one message per send.
		return new BinMessage.Builder((byte) SocketManager.flag, TYPE, (byte) SocketManager.serial++).addData(aid)
				.addData(appId, 4).create();
	}

	@Override
	public String toString() {
		return "HeartBeatMessage aid:" + aid + " appId:" + appId;
	}
}
