/*
 * LoginState treats any result other than 0 as SWITCH_APIERR.
 */
package com.sina.push.response;

/**
 * 网关登录结果
 */
public class LoginPacket extends Packet {

	private int result;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
