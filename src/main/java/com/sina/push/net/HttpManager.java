/*
 * Static helpers built on HttpURLConnection. getConnection sets up every request with the given
 * timeouts, an optional POST method, the shared proxy authorization and any extra headers. post
 * and postRequest encode a body and pass it to send, which writes it, reads the success or error
 * body as a string and always disconnects. downloadImage uses the GET form and caches a decoded
 * bitmap.
 */
package com.sina.push.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 推送接口的 HTTP 请求：表单 POST、multipart 上传、GET 连接与图片下载
 */
public class HttpManager {

	/**
	 * Defaults for post, the single-argument getConnection and downloadImage: 10 s to connect and
	 * 30 s to read.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/**
	 * Fixed multipart boundary, shared by the Content-Type header and every delimiter in the body.
	 */
	private static final String BOUNDARY = "7cd4a6d158c";

	/**
	 * 以表单方式 POST 参数，返回响应正文（错误时为错误正文）
	 */
	public static String post(String url, Bundle params) throws IOException {
		return send(getConnection(url, true, null, CONNECT_TIMEOUT, READ_TIMEOUT), "application/x-www-form-urlencoded",
				SinaPushUtil.encodeUrl(params).getBytes("UTF-8"));
	}

	/**
	 * multipart 方式 POST：字符串参数为表单项，byte[] 参数为文件
	 * 
	 * @param headers
	 *            附加的请求头，可为 null
	 */
	public static String postRequest(String url, Bundle params, Map<String, String> headers, int connTimeout,
			int readTimeout) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// String entries are encoded by SinaPushUtil.encodePostBody; the loop below appends only
		// byte[] entries, each as a part whose name and filename are its key.
		body.write(("--" + BOUNDARY + "\r\n" + SinaPushUtil.encodePostBody(params, BOUNDARY)).getBytes("UTF-8"));
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value instanceof byte[]) {
				body.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				body.write((byte[]) value);
				body.write(("\r\n--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
			}
		}
		// 最后一个分隔符以 "--" 结尾
		byte[] data = body.toByteArray();
		// Rewrites the buffer without its last two bytes. After a file part the buffer ends in
		// CRLF, --7cd4a6d158c, CRLF; dropping the final CRLF and appending --CRLF gives the
		// closing --7cd4a6d158c--CRLF.
		body.reset();
		body.write(data, 0, data.length - 2);
		body.write("--\r\n".getBytes("UTF-8"));
		return send(getConnection(url, true, headers, connTimeout, readTimeout), "multipart/form-data; boundary="
				+ BOUNDARY, body.toByteArray());
	}

	public static HttpURLConnection getConnection(String url) throws IOException {
		return getConnection(url, false, null, CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	/**
	 * @param post
	 *            是否 POST
	 * @param headers
	 *            附加的请求头，可为 null
	 */
	public static HttpURLConnection getConnection(String url, boolean post, Map<String, String> headers,
			int connTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connTimeout);
		conn.setReadTimeout(readTimeout);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
		}
		// wap 代理的认证
		if (NetworkState.sAuthorization != null) {
			// Applied to every connection while the static NetworkState value is set, including
			// GET downloads.
			conn.setRequestProperty("Proxy-Authorization", NetworkState.sAuthorization);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return conn;
	}

	/**
	 * 下载图片并缓存到 SD 卡，失败时返回 null
	 */
	public static Bitmap downloadImage(String url) {
		HttpURLConnection conn = null;
		Bitmap bitmap = null;
		try {
			conn = getConnection(url);
			// Returns null for any non-200 status, an IOException or an undecodable stream; the
			// file is cached only after decoding succeeds.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				bitmap = BitmapFactory.decodeStream(conn.getInputStream());
				if (bitmap != null) {
					SinaPushUtil.saveImageFile(url, bitmap);
				}
			}
		} catch (IOException e) {
			LogUtil.error("downloadImage err", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	private static String send(HttpURLConnection conn, String contentType, byte[] body) throws IOException {
		try {
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// 接口错误时正文里是 errno/errmsg
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// Returns an empty string when there is no body to read.
			return in == null ? "" : SinaPushUtil.streamToStr(in);
		} finally {
			// Disconnects even when writing or reading throws.
			conn.disconnect();
		}
	}
}
