/*
 * Stateless builder for the protocol version packet; each call produces a new packet with VERSION
 * written as four bytes and the next shared serial.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * 协议版本通知，每条 socket 的第一个包：[version u32]
 */
public class VersionMessage {

	public static final byte TYPE = 0x01;
	/** 客户端协议版本 */
	public static final int VERSION = 1;

	public BinMessage getBinMessage() {
		return new BinMessage.Builder((byte) SocketManager.flag, TYPE, (byte) SocketManager.serial++).addData(VERSION, 4)
				.create();
	}

	@Override
	public String toString() {
		return "VersionMessage version:" + VERSION;
	}
}
