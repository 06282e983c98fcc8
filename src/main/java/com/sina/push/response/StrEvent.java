/*
 * Wraps any string as an event whose payload is that string.
 */
package com.sina.push.response;

import com.sina.push.IEvent;

public class StrEvent implements IEvent<String> {
	private String str;

	@Override
	public String getPayload() {
		return str;
	}

	public StrEvent(String str) {
		this.str = str;
	}
}
