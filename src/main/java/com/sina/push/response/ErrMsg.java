/*
 * Both fields are strings; PushApiException builds its message as errno, a colon, then errmsg.
 */
package com.sina.push.response;

/**
 * 接口错误：errno、errmsg
 */
public class ErrMsg {

	private String errno;

	private String errmsg;

	public String getErrno() {
		return errno;
	}

	public void setErrno(String errno) {
		this.errno = errno;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}
}
