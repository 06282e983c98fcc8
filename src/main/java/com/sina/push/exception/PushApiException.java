/*
 * Carries the server's ErrMsg; the exception message joins errno and errmsg with a colon, so errno
 * 5 and errmsg timeout give 5:timeout.
 */
package com.sina.push.exception;

import com.sina.push.response.ErrMsg;

/**
 * 接口返回 errno/errmsg 时抛出
 */
public class PushApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private ErrMsg mErrMsg;

	public PushApiException(ErrMsg errMsg) {
		super(errMsg.getErrno() + ":" + errMsg.getErrmsg());
		mErrMsg = errMsg;
	}

	public ErrMsg getErrMessage() {
		return mErrMsg;
	}
}
