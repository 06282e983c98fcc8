/*
 * Holds a log upload reply as four public fields, with no accessors.
 */
package com.sina.push.response;

public class UploadLogPacket {
	/**
	 * 日志上传请求结果
	 */
	public int result;
	/**
	 * 备注
	 */
	public String remark;
	/**
	 * 提示信息
	 */
	public String message;
	/**
	 * 预留字段
	 */
	public String data;
}
