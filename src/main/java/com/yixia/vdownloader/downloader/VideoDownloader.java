package com.yixia.vdownloader.downloader;

/**
 * 下载器
 * 
 */
public abstract class VideoDownloader {
	/** 下载开始 **/
	public static final int INF_STARTING = 100;
	/** 下载进度(0-100) **/
	public static final int INF_PROGRESS = 101;
	/** 下载速度(byte/s) **/
	public static final int INF_DOWNLOAD = 102;
	/** 下载完成 **/
	public static final int INF_COMPLETE = 103;

	/** I/O错误 **/
	public static final int ERR_IO_EXCEP = -202;
	/** 尝试多次后仍然超时 **/
	public static final int ERR_TIME_OUT = -201;
	/** 下载被打断 **/
	public static final int ERR_INTERUPT = -203;

	/**
	 * 创建一个下载器
	 * 
	 * @param url
	 *            下载的地址
	 * @param path
	 *            保存地址
	 * @param infoListener
	 *            状态监听器
	 * @param errorListener
	 *            错误监听器
	 * @return
	 * @throws UnknownStreamException
	 */
	public static VideoDownloader create(String url, String path,
			OnInfoListener infoListener, OnErrorListener errorListener)
			throws UnknownStreamException {
		VideoDownloader downloader = null;
		if (url.endsWith(".m3u8")) {
			downloader = HLSDownloader.newInstance(url, path, infoListener,
					errorListener);
		} else if (url.startsWith("http://")) {
			downloader = HTTPDownloader.newInstance(url, path, infoListener,
					errorListener);
		} else {
			throw new UnknownStreamException();
		}
		return downloader;
	}

	/**
	 * 启动下载
	 * 
	 * @throws InvalidStreamException
	 */
	public abstract void start() throws InvalidStreamException;

	/**
	 * HTTPDownloader calls these on the thread that called start() and ignores the return value.
	 */
	public interface OnInfoListener {
		/**
		 * 
		 * @param type
		 * @param ext
		 *            附加信息 if type == INF_PROGRESS (0-100)<br>
		 *            if type == INF_DOWNLOAD, ext -> byte/s
		 * @return
		 * 
		 */
		boolean onInfo(int type, long ext);
	}

	public interface OnErrorListener {

		boolean onError(int type, long ext);

	}
}
