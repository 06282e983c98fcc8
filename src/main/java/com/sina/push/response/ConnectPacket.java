/*
 * Entry-server reply used by ConnectionState: result must be 0, serverIp and serverPort give the
 * authentication server, and close equal to 1 makes the task reconnect there. needAuth is stored
 * but has no getter.
 */
package com.sina.push.response;

/**
 * 接入服务器的连接结果
 */
public class ConnectPacket extends Packet {

	private int result;

	private int needAuth;

	private int close;

	private String serverIp;

	private int serverPort;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setNeedAuth(int needAuth) {
		this.needAuth = needAuth;
	}

	public int getClose() {
		return close;
	}

	public void setClose(int close) {
		this.close = close;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
}
