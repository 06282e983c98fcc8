/*
 * Holds an AID report reply. Only result has a getter; message, remark and gdid are written
 * through setters and read only by toString.
 */
package com.sina.push.response;

/**
 * AID上报结果，result 为 "0" 时正常
 */
public class AidReportResult {

	private String result;

	private String message;

	private String remark;

	private String gdid;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	@Override
	public String toString() {
		// Prints null for any field never set, for example AidReportResult = result:0 message:null
		// remark:null gdid:null.
		StringBuilder builder = new StringBuilder("AidReportResult = result:");
		builder.append(result);
		builder.append(" message:");
		builder.append(message);
		builder.append(" remark:");
		builder.append(remark);
		builder.append(" gdid:");
		builder.append(gdid);
		return builder.toString();
	}
}
