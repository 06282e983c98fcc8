/*
 * Authentication reply read by AuthState, which passes it to the task's dealAuthResult and closes
 * the socket when result is non-zero or close equals 1.
 */
package com.sina.push.response;

/**
 * 认证结果：0 成功，17 gdid 无效，其他为接口错误
 */
public class AuthPacket extends Packet {

	private int result;

	/**
	 * aid and the gateway address are the values the authentication step yields for the later
	 * login.
	 */
	private String aid;

	private int close;

	private String gatewayIp;

	private int gatewayPort;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public int getClose() {
		return close;
	}

	public void setClose(int close) {
		this.close = close;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}

	public int getGatewayPort() {
		return gatewayPort;
	}

	public void setGatewayPort(int gatewayPort) {
		this.gatewayPort = gatewayPort;
	}
}
