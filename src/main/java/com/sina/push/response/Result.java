/*
 * Holds a server reply made of three strings: a result flag, a gdid and a connection type.
 */
package com.sina.push.response;

import android.text.TextUtils;

public class Result {
	/**
	 * 处理结果，"1"为成功
	 */
	private String result;
	/**
	 * gdid
	 */
	private String gdid;
	/**
	 * 连接类型
	 */
	private String conn_type;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getGdid() {
		return gdid;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	public String getConn_type() {
		return conn_type;
	}

	public void setConn_type(String conn_type) {
		this.conn_type = conn_type;
	}
	
	public boolean isSuccessed(){
		// Compares against "1" first, so a null result gives false instead of throwing.
		return "1".equals(result);
	}
	
	public String getData(){
		// Prefers gdid. If gdid is null or empty, it falls back to conn_type, so gdid "" and
		// conn_type "2" return "2". If both are empty, it returns null.
		if(!TextUtils.isEmpty(gdid)){
			return gdid;
		}else if(!TextUtils.isEmpty(conn_type)){
			return conn_type;
		}else{
			return null;
		}
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder("Result = Result:");
		builder.append(result);
		builder.append(" gdid:");
		builder.append(gdid);
		builder.append(" conn_type:");
		builder.append(conn_type);
		return builder.toString();
	}
}
