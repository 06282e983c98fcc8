/*
 * Common base for parsed server packets; the state classes branch on the concrete subclass with
 * instanceof.
 */
package com.sina.push.response;

/**
 * 服务器下发的二进制包
 */
public class Packet {

	private String packetType;

	public String getPacketType() {
		return packetType;
	}

	public void setPacketType(String packetType) {
		this.packetType = packetType;
	}
}
