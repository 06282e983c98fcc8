/*
 * Treats socket errors, socket timeouts and unresolved hosts as network failures, which the
 * downloader retries.
 */
package com.yixia.vdownloader.downloader;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NetworkException{

	public static boolean isNetworkException(Exception e) {
		return e instanceof SocketException
				|| e instanceof SocketTimeoutException
				|| e instanceof UnknownHostException;
	}


}
