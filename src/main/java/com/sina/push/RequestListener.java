/*
 * Callbacks used by RequestTask to report a server request's progress and result.
 */
package com.sina.push;

/**
 * 从服务端获取策略接口
 * 
 * 
 */
public interface RequestListener {

	public void onPreExecute();

	public void onSuccess(String data);

	public void onError(String errCode, String errMsg);
}
