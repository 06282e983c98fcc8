/*
 * Holds a disconnect notice as three ints, reason, closeWait and reconnectWait, each 0 until set.
 */
package com.sina.push.response;

public class DisconnectPacket extends Packet{
	private int reason;
	
	private int closeWait;
	
	private int reconnectWait;

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	public int getCloseWait() {
		return closeWait;
	}

	public void setCloseWait(int closeWait) {
		this.closeWait = closeWait;
	}

	public int getReconnectWait() {
		return reconnectWait;
	}

	public void setReconnectWait(int reconnectWait) {
		this.reconnectWait = reconnectWait;
	}
	
	@Override
	public String toString(){
		// Prints all three fields. For example, closeWait 5, reconnectWait 30 and reason 1 give
		// "[closeWait:5; reconnectWait:30; reason:1]".
		StringBuilder strb = new StringBuilder();
		strb.append("[closeWait:").append(closeWait)
			.append("; reconnectWait:").append(reconnectWait)
			.append("; reason:").append(reason).append("]");
		return strb.toString();
	}
}
