/*
 * Compile-time push constants: adapter-version switch, five-minute default heartbeat in
 * milliseconds, and long-connection entry host and port.
 */
package com.sina.push.utils;

public class PushConfig {
	public static final boolean IS_ADAPTER_VERSION = false;
	
	/**
	 * 默认的sdk本地心跳包间隔
	 */
	public static final long LocalHeartBeatInterval = 1000 * 60 * 5;

	/**
	 * 长连接接入服务器的地址和端口
	 */
	public static final String EntryServerHost = "push.example";
	public static final int EntryServerPort = 18090;
}
