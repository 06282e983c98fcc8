/*
 * Checked exception carrying only a text message about a parse failure.
 */
package com.sina.push.exception;

/**
 * JSON/XML 解析失败
 */
public class PushParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public PushParseException(String msg) {
		super(msg);
	}
}
