package com.yixia.vdownloader.downloader;

import com.yixia.vdownloader.utils.IOUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * HLS (.m3u8) 下载器：取得播放列表，把各分段依次写入 path
 */
public class HLSDownloader extends VideoDownloader {

	private static final int TIME_OUT = 10000;

	private static final int TIME_OUT_TRY_COUNT = 3;

	private String mUrl;
	private String mPath;
	private OnInfoListener mOnInfoListener;
	private OnErrorListener mOnErrorListener;

	protected static HLSDownloader newInstance(String url, String path,
			OnInfoListener infoListener, OnErrorListener errorListener) {
		return new HLSDownloader(url, path, infoListener, errorListener);
	}

	private HLSDownloader(String url, String path,
			OnInfoListener infoListener, OnErrorListener errorListener) {
		mUrl = url;
		mPath = path;
		mOnInfoListener = infoListener;
		mOnErrorListener = errorListener;
	}

	@Override
	public void start() throws InvalidStreamException {
		onInfo(INF_STARTING, 0);
		for (int tryCount = TIME_OUT_TRY_COUNT; tryCount > 0; tryCount--) {
			try {
				download(playlist());
				return;
			} catch (InvalidStreamException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				// 检查是否被打断
				if (Thread.interrupted()) {
					onError(ERR_INTERUPT, 0);
					return;
				}
				if (!NetworkException.isNetworkException(e)) {
					onError(ERR_IO_EXCEP, 0);
					return;
				}
			}
		}
		onError(ERR_TIME_OUT, 0);
	}

	/** 播放列表中各分段的地址 */
	private List<URL> playlist() throws IOException, InvalidStreamException {
		URL base = new URL(mUrl);
		BufferedReader reader = new BufferedReader(new InputStreamReader(open(base), "UTF-8"));
		try {
			if (!"#EXTM3U".equals(reader.readLine()))
				throw new InvalidStreamException();
			List<URL> segments = new ArrayList<URL>();
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					segments.add(new URL(base, line));
			}
			return segments;
		} finally {
			IOUtils.closeSilently(reader);
		}
	}

	/** 从上次完成的分段续传，.obj 中保存已完成的分段数和文件长度 */
	private void download(List<URL> segments) throws IOException {
		File obj = new File(mPath + ".obj");
		int index = 0;
		long length = 0;
		if (obj.length() > 0) {
			DataInputStream state = new DataInputStream(new FileInputStream(obj));
			try {
				index = state.readInt();
				length = state.readLong();
			} finally {
				IOUtils.closeSilently(state);
			}
		}
		RandomAccessFile file = new RandomAccessFile(mPath, "rw");
		try {
			file.setLength(length);
			file.seek(length);
			long received = 0, startTime = System.currentTimeMillis();
			byte buf[] = new byte[8192];
			for (; index < segments.size(); index++) {
				InputStream in = open(segments.get(index));
				try {
					for (int len; (len = in.read(buf)) != -1;) {
						if (Thread.currentThread().isInterrupted()) {
							onError(ERR_INTERUPT, 0);
							return;
						}
						file.write(buf, 0, len);
						received += len;
					}
				} finally {
					IOUtils.closeSilently(in);
				}
				DataOutputStream state = new DataOutputStream(new FileOutputStream(obj));
				try {
					state.writeInt(index + 1);
					state.writeLong(file.length());
				} finally {
					IOUtils.closeSilently(state);
				}
				long diff = System.currentTimeMillis() - startTime;
				if (diff > 0)
					onInfo(INF_DOWNLOAD, received * 1000 / diff);
				onInfo(INF_PROGRESS, 100L * (index + 1) / segments.size());
			}
		} finally {
			IOUtils.closeSilently(file);
		}
		onInfo(INF_COMPLETE, 0);
	}

	private static InputStream open(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		return conn.getInputStream();
	}

	private void onInfo(int type, long ext) {
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(type, ext);
		}
	}

	private void onError(int type, long ext) {
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(type, ext);
		}
	}
}
