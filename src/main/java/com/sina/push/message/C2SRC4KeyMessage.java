/*
 * Wraps a key byte array as a single-field binary message of type 0x03.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * 客户端 RC4 密匙（明文发送，或经 RSA 加密）：[key varlen]
 */
public class C2SRC4KeyMessage {

	public static final byte TYPE = 0x03;

	private byte[] key;

	public C2SRC4KeyMessage(byte[] key) {
		this.key = key;
	}

	public BinMessage getBinMessage() {
		// Uses and advances the shared serial, like the other message classes.
		return new BinMessage.Builder((byte) SocketManager.flag, TYPE, (byte) SocketManager.serial++).addData(key)
				.create();
	}
}
