/*
 * DataState only checks the type; heartBeatTime is stored without a getter.
 */
package com.sina.push.response;

/**
 * 心跳结果
 */
public class HeartBeatPacket extends Packet {

	private int heartBeatTime;

	public void setHeartBeatTime(int heartBeatTime) {
		this.heartBeatTime = heartBeatTime;
	}
}
