/*
 * Downloads one HTTP resource into a local file and can resume after an interruption or a restart.
 * start() first probes the URL to find the final address and the length. tryDownload then requests
 * the remaining bytes with a Range header and writes them into the file, reporting speed,
 * progress, completion or errors to the listeners. A serialized Status record beside the output
 * file holds the byte position and the server validators, and it is rewritten after each write so
 * a later instance for the same path resumes there. Network failures retry recursively with one
 * fewer attempt.
 */
package com.yixia.vdownloader.downloader;

import com.yixia.vdownloader.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class HTTPDownloader extends VideoDownloader {

	/**
	 * Connect and read timeouts in milliseconds, set on both the probe connection and the download
	 * connection.
	 */
	private static final int TIME_OUT_CONN = 10000;
	private static final int TIME_OUT_READ = 10000;

	/**
	 * Number of attempts start() allows; each network failure uses up one.
	 */
	private static final int TIME_OUT_TRY_COUNT = 3;

	private String mUrl;
	private String mPath;
	private OnInfoListener mOnInfoListener;
	private OnErrorListener mOnErrorListener;
	private Status mStatus;

	/**
	 * 创建一个下载器
	 * 
	 * @param url
	 * @param path
	 * @return
	 */
	protected static HTTPDownloader newInstance(String url, String path,
			OnInfoListener infoListener, OnErrorListener errorListener) {
		return new HTTPDownloader(url, path, infoListener, errorListener);
	}

	private HTTPDownloader(String url, String path,
			OnInfoListener infoListener, OnErrorListener errorListener) {
		mUrl = url;
		mPath = path;
		mOnInfoListener = infoListener;
		mOnErrorListener = errorListener;
		// Loads the record saved at path + ".obj", or a fresh one at position 0 if none can be
		// read.
		mStatus = Status.newInstance(mPath);
	}

	/**
	 * 启动下载
	 */
	@Override
	public void start() throws InvalidStreamException {
		onInfo(INF_STARTING, 0);
		// Resumes from the saved byte position, not from 0.
		tryDownload(mStatus.getPosition(), TIME_OUT_TRY_COUNT);
	}

	/**
	 * 检查并转换RealURL
	 * 
	 * @param url
	 * @return
	 */
	private RichURL getRealURL(String url) throws SocketTimeoutException,
			MalformedURLException {
		// Opening the input stream lets the connection follow redirects, so conn.getURL() gives
		// the final address; getContentLength() is -1 when the server sends no length.
		RichURL richURL = null;
		URL u = new URL(url);
		InputStream in = null;
		try {
			URLConnection conn = u.openConnection();
			conn.setConnectTimeout(TIME_OUT_CONN);
			conn.setReadTimeout(TIME_OUT_READ);
			in = conn.getInputStream();
			richURL = new RichURL(conn.getURL(), conn.getContentLength());
		} catch (SocketTimeoutException e) {
			// Timeouts are rethrown so tryDownload counts them as network failures and retries;
			// any other failure falls back to the original URL with an unknown length.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			richURL = new RichURL(u, -1);
		} finally {
			IOUtils.closeSilently(in);
		}
		return richURL;
	}

	/**
	 * 使用递归将断点续传进行到底
	 * 
	 * @param startPos
	 * @param tryCount
	 */
	private void tryDownload(long startPos, int tryCount) {

		// Reached after three network failures in a row from start(), which ends the recursion.
		if (tryCount <= 0) {
			onError(ERR_TIME_OUT, 0);
			return;
		}

		BufferedInputStream in = null;
		RandomAccessFile file = null;

		try {

			RichURL url = getRealURL(mUrl);
			// With a known length, a saved position at or past it means the file is already whole:
			// length 1000 and position 1000 reports completion without downloading.
			if (url.length > 0 && startPos >= url.length) {
				onInfo(INF_COMPLETE, 0);
				return;
			}

			URLConnection conn = url.url.openConnection();
			conn.setConnectTimeout(TIME_OUT_CONN);
			conn.setReadTimeout(TIME_OUT_READ);
			if (startPos > 0) {
				// If-Range carries the ETag, or else Last-Modified, so a server whose resource
				// changed sends the whole body rather than a mismatched tail.
				if (mStatus.getIfRange() != null) {
					conn.setRequestProperty("If-Range", mStatus.getIfRange());
				}
				// For position 500 this asks for "bytes=500-".
				conn.setRequestProperty("Range", "bytes=" + startPos + "-");
			}

			in = new BufferedInputStream(conn.getInputStream());
			// 服务器未按 Range 返回 206 时，收到的是整个文件，从头写起
			if (startPos > 0 && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				startPos = 0;
				mStatus.update(startPos);
			}
			long contentLen = url.length;
			String lastModified = conn.getHeaderField("Last-Modified");
			String eTag = conn.getHeaderField("ETag");
			// The stored validators feed the If-Range header of the next resume.
			mStatus.saveServerState(lastModified, eTag);
			file = new RandomAccessFile(mPath, "rw");
			// Cuts off any bytes past the resume point, or empties the file when restarting at 0,
			// before writing.
			file.setLength(startPos);

			if (startPos > 0)
				file.seek(startPos);

			int count = 0, diffLen = 0;
			byte buf[] = new byte[8192];
			long startTime = System.currentTimeMillis();
			for (int len; !Thread.currentThread().isInterrupted()
					&& (len = in.read(buf)) != -1;) {
				// 写数据
				file.write(buf, 0, len);
				startPos += len;
				// 保存记录
				mStatus.update(startPos);
				diffLen += len;
				// Reports on every twelfth read: count runs from 0 to 11 and then resets.
				if (count++ > 10) {
					long diff = System.currentTimeMillis() - startTime;
					if (diff > 0)
						onInfo(INF_DOWNLOAD, (long) (diffLen * 1000.0 / diff));
					if (contentLen > 0)
						onInfo(INF_PROGRESS, 100L * startPos / contentLen);
					count = 0;
				}
			}

			// The loop ends on interrupt or at end of stream; Thread.interrupted() also clears the
			// flag.
			if (Thread.interrupted()) {
				onError(ERR_INTERUPT, 0);
			} else {
				onInfo(INF_COMPLETE, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();

			// 检查是否被打断
			if (Thread.interrupted()) {
				onError(ERR_INTERUPT, 0);
				return;
			}

			// 检查是否为网络异常
			if (NetworkException.isNetworkException(e)) {
				// Streams are closed before recursing so the retry can reopen the file; startPos
				// has already moved past the written bytes, so the retry resumes there.
				IOUtils.closeSilently(file);
				IOUtils.closeSilently(in);
				tryDownload(startPos, tryCount - 1);
				return;
			}

			// Failures that are not network failures are reported once and not retried.
			onError(ERR_IO_EXCEP, 0);

		} finally {
			IOUtils.closeSilently(file);
			IOUtils.closeSilently(in);
		}
	}

	/**
	 * 报告进度信息
	 * 
	 * @param type
	 * @param ext
	 */
	private void onInfo(int type, long ext) {
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(type, ext);
		}
	}

	/**
	 * 报告错误信息
	 * 
	 * @param type
	 * @param ext
	 */
	private void onError(int type, long ext) {
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(type, ext);
		}
	}

	/**
	 * Pairs the URL reached after redirects with its content length, which is -1 when unknown.
	 */
	private static class RichURL {

		URL url;
		long length;

		public RichURL(URL u, long l) {
			url = u;
			length = l;
		}
	}
	/**
	 * Resume record serialized to the output path plus ".obj"; each setter writes the whole object
	 * back.
	 */
	private static final class Status implements Serializable {

		private static final long serialVersionUID = 2909124042066088697L;

		private static final String SUFIX = ".obj";

		private String mFile;

		private long mPosition;
		private String mETag;
		private String mLastModified;

		public Status(String path) {
			mFile = path + SUFIX;
			try {
				// The file must exist because dump writes only to an existing file.
				File file = new File(mFile);
				if (!file.exists())
					file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public long getPosition() {
			return mPosition;
		}

		public String getIfRange() {
			// Prefers the ETag over Last-Modified; null when the server sent neither.
			return mETag == null ? mLastModified : mETag;
		}

		public void saveServerState(String lastModified, String eTag) {
			mLastModified = lastModified;
			mETag = eTag;
			dump();
		}

		public void update(long position) {
			mPosition = position;
			dump();
		}

		public static Status newInstance(String path) {
			Status status = null;
			ObjectInputStream in = null;
			FileInputStream fin = null;
			try {
				File file = new File(path + SUFIX);
				if (!file.exists())
					file.createNewFile();
				in = new ObjectInputStream(fin = new FileInputStream(file));
				// An empty record file, as just created, ends in EOFException and gives a fresh
				// record; any other read failure does the same.
				status = (Status) in.readObject();
			} catch (EOFException e) {
				status = new Status(path);
			} catch (Exception e) {
				e.printStackTrace();
				status = new Status(path);
			} finally {
				IOUtils.closeSilently(in);
				IOUtils.closeSilently(fin);
			}
			return status;
		}

		private void dump() {
			ObjectOutputStream out = null;
			try {
				File file = new File(mFile);
				// Each write replaces the whole previous record.
				if (file.exists()) {
					out = new ObjectOutputStream(new FileOutputStream(file));
					out.writeObject(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeSilently(out);
			}
		}
	}
}
