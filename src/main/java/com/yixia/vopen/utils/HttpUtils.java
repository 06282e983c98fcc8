/*
 * Fetches a URL body with a blocking GET and decodes it in the given charset.
 */
package com.yixia.vopen.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/** 阻塞式 GET，返回内容 */
	public static String GetWebContent(String url, String charset, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The same timeout in milliseconds bounds the connect and each blocking read, not the
		// whole download.
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		InputStream in = null;
		try {
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The body is buffered whole and decoded once at the end, so a multibyte character
			// split across two 4096-byte reads still decodes.
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException.
			return new String(out.toByteArray(), charset);
		} finally {
			if (in != null)
				in.close();
			conn.disconnect();
		}
	}
}
