/*
 * Holds one pushed message of the kind collected in HttpPushMsgPacket's list: a message id, a data
 * string and a feedback int, on top of Packet.
 */
package com.sina.push.response;

public class PushMsgPacket extends Packet{
	private int feedBack;
	
	private String msgID;
	
	private String msgData;
	
	public int getFeedBack() {
		return feedBack;
	}
	public void setFeedBack(int feedBack) {
		this.feedBack = feedBack;
	}
	public String getMsgID() {
		return msgID;
	}
	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}
	public String getMsgData() {
		return msgData;
	}
	public void setMsgData(String msgData) {
		this.msgData = msgData;
	}
	
	@Override
	public String toString(){
		// Prints the fields in the order feedBack, msgID, msgData; null strings appear as "null".
		StringBuilder builder = new StringBuilder("PushMsgPacket = feedBack:");
		builder.append(feedBack);
		builder.append(" msgID:");
		builder.append(msgID);
		builder.append(" msgData:");
		builder.append(msgData);
		return builder.toString();
		
	}
}
