/*
 * Holds one HTTP push reply: a result and code with a message describing failures, a reserved dext
 * string, the connection type, a reconnect wait, an aid, a message count and a list of
 * PushMsgPacket messages. Messages are added one at a time through addPushMsg. toString prints the
 * scalar fields and then each message's id and data.
 */
package com.sina.push.response;

import java.util.ArrayList;

public class HttpPushMsgPacket {
	/**
	 * 请求结果
	 */
	private int result;
	/**
	 * 结果码
	 */
	private int code;
	/**
	 * 失败码描述
	 */
	private String msg;
	/**
	 * 预留字段
	 */
	private String dext;
	/**
	 * 连接类型
	 */
	private int connectType;
	/**
	 * 重连时间
	 */
	private int reconnectWait;
	private String aid;
	/**
	 * 消息个数
	 */
	private int messageCount;
	/**
	 * 消息列表
	 */
	private ArrayList<PushMsgPacket> mPushMsgList = new ArrayList<PushMsgPacket>();

	/**
	 * messageCount is set on its own; nothing here keeps it equal to the size of this list.
	 */
	public void addPushMsg(PushMsgPacket msg) {
		mPushMsgList.add(msg);
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it show up in toString.
	 */
	public ArrayList<PushMsgPacket> getPushMsgList() {
		return mPushMsgList;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}

	public void setReconnectWait(int reconnectWait) {
		this.reconnectWait = reconnectWait;
	}

	public int getReconnectWait() {
		return reconnectWait;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public int getConnectType() {
		return connectType;
	}

	public void setConnectType(int connectType) {
		this.connectType = connectType;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDext() {
		return dext;
	}

	public void setDext(String dext) {
		this.dext = dext;
	}

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder("HttpPushMsgPacket = result:");
		builder.append(getResult());
		builder.append(" code:");
		builder.append(getCode());
		builder.append(" msg:");
		builder.append(getMsg());
		builder.append(" dext:");
		builder.append(getDext());
		builder.append(" reconnectWait:");
		builder.append(getReconnectWait());
		builder.append(" aid:");
		builder.append(getAid());
		builder.append(" connectType:");
		builder.append(getConnectType());
		builder.append(" messageCount:");
		builder.append(getMessageCount());
		// Each message adds a " msg:(msgid:… msgData:…)" group, so an empty list leaves the string
		// ending at the messageCount value.
		for(int i=0;i<mPushMsgList.size();i++){
			PushMsgPacket mPushMsgPacket = mPushMsgList.get(i);
			builder.append(" msg:(msgid:");
			builder.append(mPushMsgPacket.getMsgID());
			builder.append(" msgData:");
			builder.append(mPushMsgPacket.getMsgData());
			builder.append(")");
		}
		return builder.toString();
	}
}
