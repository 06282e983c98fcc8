/*
 * Wraps a gdid string as an event whose payload is that string.
 */
package com.sina.push.response;

import com.sina.push.IEvent;

public class GdidEvent implements IEvent<String> {
	private String gdid;

	@Override
	public String getPayload() {
		return gdid;
	}

	public GdidEvent(String gdid) {
		this.gdid = gdid;
	}
}
