/*
 * Holds a single int, open, behind a getter and setter.
 */
package com.sina.push.response;

public class LoggablePacket {
	private int open;

	public int getOpen() {
		return open;
	}

	public void setOpen(int open) {
		this.open = open;
	}

}
