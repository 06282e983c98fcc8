/*
 * Android bound service that downloads videos to local files and keeps one provider row per url,
 * whose status is 0 done, 1 downloading, 2 paused or 3 failed. The public start, stop and toggle
 * methods look up or insert that row, then call downloadInternal. downloadInternal builds
 * listeners and, only while Wi-Fi is connected, queues a DownloaderThread on a six-thread
 * ThreadPool. The listeners write progress and status back to the provider, broadcast them under
 * BROADCAST_DOWNLOAD_ACTION and refresh a foreground notification that counts active jobs. Losing
 * Wi-Fi, or destroying the service, shuts the pool down through stopAll.
 */
package com.yixia.vdownloader.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.yixia.vdownloader.VDownloaderConfigHelper;
import com.yixia.vdownloader.downloader.VideoDownloader;
import com.yixia.vdownloader.provider.DownloaderProvider;
import com.yixia.vdownloader.utils.Crypto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloaderService extends Service {
	protected static final String TAG = "DownloaderService";
	public static final String BROADCAST_DOWNLOAD_ACTION = "com.yixia.vopen.download.broadcast";

	private final IBinder mBinder = new LocalBinder();

	private ThreadPool mThreadPool;

	private ContentResolver mResolver;

	/**
	 * These three are filled by reflection in onCreate and stay null if loading fails; a job
	 * started with parse true then throws inside DownloaderThread.run and is reported as
	 * ERR_IO_EXCEP.
	 */
	private Class<?> mVParserClass;
	private Object mVParserObj;
	private Method mParseMethod;
	private WifiReceiver mReceiver;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		DownloaderProvider.ensureDownloaderRoot();

		mReceiver = new WifiReceiver(this);
		// Any Wi-Fi state other than enabled makes the receiver call stopAll; onDestroy
		// unregisters it.
		registerReceiver(mReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

		mResolver = getContentResolver();

		mThreadPool = new ThreadPool();

		// Each reflection failure is only printed, so the service still starts and only
		// parse-based downloads are affected.
		try {
			// 反射VParser
			mVParserClass = Class.forName("com.yixia.vparser.VParser");
			// 获取vparser.prase(String)的方法对象，可以直接invoke执行
			mParseMethod = mVParserClass.getMethod("parse", new Class[] { String.class });
			// 获取vparser的构造方法对象
			Constructor<?> constructor = mVParserClass.getConstructor(new Class[] { Context.class });
			// 实例化vparser
			mVParserObj = constructor.newInstance(this);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// The pool was just created and is empty, so rows still at status 1 have no worker;
		// marking them paused lets startAll pick them up.
		prepare();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		stopAll();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		boolean unbind = super.onUnbind(intent);
		// 仍有下载任务在执行时不停止Service
		if (!isRunning()) {
			Log.i(TAG, "onUnbind - stopSelf");
			stopSelf();
		}
		return unbind;
	}

	/**
	 * 准备
	 */
	private void prepare() {
		synchronized (this) {
			// 将状态为正在下载(1)的记录改为暂停(2)
			ContentValues values = new ContentValues();
			values.put("status", 2);
			mResolver.update(DownloaderProvider.CONTENT_URI, values, "status=1", null);
		}
	}

	public boolean isRunning() {
		synchronized (this) {
			// False once stopAll has nulled the pool, and also when the pool is shut down or no
			// worker is busy.
			return mThreadPool != null && mThreadPool.isRunning();
		}
	}

	/**
	 * 下载全部出现问题的项目
	 */
	public void startAll(boolean parse) {
		synchronized (this) {
			// Matches any status other than 1 or 0, such as paused 2 or failed 3, and restarts
			// each with its stored output path and the same parse flag.
			Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, new String[] { "url", "_data" },
			// 取出状态既不为"正在下载"也不为"下载完毕"的记录
					"status not in (1,0)", null, null);
			if (cursor.moveToFirst()) {
				do {
					downloadInternal(cursor.getString(0), cursor.getString(1), parse);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * 停止全部下载
	 */
	public void stopAll() {
		synchronized (this) {
			if (mThreadPool != null) {
				// After shutdown getCount returns 0, so toggleNotification computes 0 - 1 = -1 and
				// calls stopForeground.
				mThreadPool.shutdown();

				toggleNotification(VideoDownloader.ERR_INTERUPT);
			}
			// A shut-down executor rejects new work, so the pool is dropped and downloadInternal
			// builds a fresh one on the next start.
			mThreadPool = null;
		}
	}

	/**
	 * 
	 * @param title
	 * @param url
	 * @param thumb
	 * @param filename
	 * @param directory
	 * @param parse
	 * @param externalId
	 * @param ext1
	 */
	public void toggleDownload(String title, String url, String thumb, String filename, String directory, boolean parse, int externalId, int ext1) {
		// startDownload returns false only when a row for url already exists; the job is then
		// flipped between running and stopped instead of being inserted twice.
		if (!startDownload(title, url, thumb, filename, directory, parse, externalId, ext1)) {
			toggleDownload(url, parse);
		}
	}

	/**
	 * 
	 * @param path
	 */
	public void toggleDownload(String path, boolean parse) {
		// Status 1 stops the running job; any other value, including -1 when no row matches,
		// starts it again with the stored _data path.
		Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, null, "url=?", new String[] { path }, null);
		int status = -1;
		String data = "";
		if (cursor.moveToFirst()) {
			status = cursor.getInt(cursor.getColumnIndex("status"));
			data = cursor.getString(cursor.getColumnIndex("_data"));
		}
		cursor.close();

		Log.e(TAG, "toggleDownload status: " + status);
		if (status == 1) {
			stopDownload(path);
		} else {
			downloadInternal(path, data, parse);
		}
	}

	/**
	 * 停止一个下载
	 * 
	 * @param url
	 */
	public void stopDownload(String url) {
		synchronized (this) {
			Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, null, "url=?", new String[] { url }, null);
			boolean exists = cursor.moveToFirst();
			cursor.close();
			// Nothing changes when the url has no row, no pool exists or no task was queued for
			// it.
			if (exists && mThreadPool != null) {
				// The map entry is not removed here; only complete or shutdown clears it.
				if (mThreadPool.remove(url)) {
					Log.e(TAG, "stopDownload success!");
					ContentValues values = new ContentValues();
					values.put("status", 2);
					mResolver.update(DownloaderProvider.CONTENT_URI, values, "url=?", new String[] { url });
				}
			}
		}
	}

	public void startDownload(String title, String path, String thumb, boolean parse, int externalId, int ext1) {
		// The file name is Crypto.md5(path) plus ".mv" inside DOWLADER_ROOT; the boolean result is
		// dropped, so a url that already has a row is ignored.
		startDownload(title, path, thumb, Crypto.md5(path) + ".mv", DownloaderProvider.DOWLADER_ROOT, parse, externalId, ext1);
	}

	/**
	 * 下载一个视频
	 * 
	 * @param title
	 * @param path
	 * @param filename
	 * @param directory
	 * @param externalId
	 */
	public boolean startDownload(String title, String path, String thumb, String filename, String directory, boolean parse, int externalId, int ext1) {
		synchronized (this) {
			Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, null, "url=?", new String[] { path }, null);
			// 在数据库中查找到了该记录，应该直接退出
			if (cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			cursor.close();

			File dir = new File(directory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// This full path is stored as _data and reused later by toggleDownload and startAll.
			String localFile = new File(directory, filename).getPath();

			// insert into db
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("thumb", thumb);
			values.put("url", path);
			values.put("_data", localFile);
			values.put("_directory", directory);
			values.put("external_id", externalId);
			values.put("ext1", ext1);
			mResolver.insert(DownloaderProvider.CONTENT_URI, values);

			// Runs inside the lock, so a second call for the same url sees the new row and returns
			// false.
			downloadInternal(path, localFile, parse);
		}
		return true;
	}

	private void downloadInternal(final String path, final String filename, final boolean parse) {
		// Selection arguments for every url=? update made below and by the listeners.
		final String[] urls = new String[] { path };
		VideoDownloader.OnInfoListener info = new VideoDownloader.OnInfoListener() {

			@Override
			public boolean onInfo(int what, long extra) {
				ContentValues values = new ContentValues();

				Intent intent = new Intent(BROADCAST_DOWNLOAD_ACTION);
				intent.putExtra("ext", extra);
				intent.putExtra("url", path);

				// Runs on the worker thread; progress and completion also broadcast the url, a
				// status and the raw extra value.
				switch (what) {
				case VideoDownloader.INF_PROGRESS:
					// 下载百分比
					values.put("percent", extra);

					intent.putExtra("status", 1);
					sendBroadcast(intent);
					break;
				// Writes the rate and status 1 to the row but sends no broadcast.
				case VideoDownloader.INF_DOWNLOAD:
					// 平均下载速率
					values.put("download_rate", extra);
					// 开始下载
					values.put("status", 1);
					break;
				case VideoDownloader.INF_COMPLETE:
					// Re-entering with INF_PROGRESS writes percent 100 and sends a status 1
					// broadcast before the status 0 one below.
					onInfo(VideoDownloader.INF_PROGRESS, 100L);
					// 完成下载
					values.put("status", 0);
					// The local copy keeps a concurrent stopAll, which nulls mThreadPool, from
					// turning the check and the call into a null dereference.
					ThreadPool pool = mThreadPool;
					if (pool != null) {
						pool.complete(path);
					}

					intent.putExtra("status", 0);
					sendBroadcast(intent);
					break;
				default:
				}
				// update record
				mResolver.update(DownloaderProvider.CONTENT_URI, values, "url=?", urls);

				// The worker is still active while this runs, so getCount includes it and
				// toggleNotification subtracts one.
				if (what == VideoDownloader.INF_COMPLETE)
					toggleNotification(what);

				return true;
			}
		};

		VideoDownloader.OnErrorListener error = new VideoDownloader.OnErrorListener() {

			@Override
			public boolean onError(int what, long extra) {
				Log.e(TAG, "Downloader onError: " + what + ", " + extra + ", " + path + ", " + filename);

				ContentValues values = new ContentValues();

				Intent intent = new Intent(BROADCAST_DOWNLOAD_ACTION);
				intent.putExtra("ext", extra);
				intent.putExtra("url", path);

				// update db
				switch (what) {
				// ERR_INTERUPT becomes paused 2 and any other code failed 3; startAll retries
				// both.
				case VideoDownloader.ERR_INTERUPT:
					// 因网络改变而暂停，标为暂停状态
					values.put("status", 2);
					break;
				default:
					values.put("status", 3);
					break;
				}

				intent.putExtra("status", values.getAsInteger("status"));
				sendBroadcast(intent);

				ThreadPool pool = mThreadPool;
				if (pool != null) {
					pool.complete(path);
				}

				// update db
				mResolver.update(DownloaderProvider.CONTENT_URI, values, "url=?", urls);

				toggleNotification(what);
				return true;
			}
		};

		// The parser and method may be null here; run turns that into an error callback.
		DownloaderThread run = new DownloaderThread(mVParserObj, mParseMethod, path, filename, info, error, parse);

		// Needed after stopAll has discarded the previous pool.
		if (mThreadPool == null) {
			mThreadPool = new ThreadPool();
		}

		// 检测网络状态
		if (isWifiAvailable()) {
			// update db
			ContentValues values = new ContentValues();
			values.put("status", 1);
			mResolver.update(DownloaderProvider.CONTENT_URI, values, "url=?", urls);

			// 先通知 (size++ 计入本任务)，再启动线程
			toggleNotification(VideoDownloader.INF_STARTING);

			// Queuing the same url again replaces its map entry, so remove then reaches only the
			// newest future.
			mThreadPool.queue(run, path);
		}
	}

	private boolean isWifiAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Checks only the Wi-Fi interface, so a mobile data connection still counts as
		// unavailable.
		return info.isConnected();
	}

	/**
	 * 
	 * @param what
	 */
	private void toggleNotification(int what) {
		// Example: two busy workers and a job starting give 2 + 1 = 3 in the text; one busy worker
		// finishing gives 1 - 1 = 0 and the notification is removed.
		ThreadPool pool = mThreadPool;
		if (pool == null) {
			stopForeground(true);
		} else {
			int size = pool.getCount();
			if (what == VideoDownloader.INF_STARTING) {
				size++;
			} else {
				size--;
			}
			if (size > 0) {
				Intent notificationIntent = new Intent(this, VDownloaderConfigHelper.NOTIFICATION_CLASS);
				notificationIntent.putExtra("from", "DownloaderService");
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
				builder.setSmallIcon(VDownloaderConfigHelper.NOTIFICATION_ICON);
				builder.setContentTitle(VDownloaderConfigHelper.NOTIFICATION_CONTENT_TITLE);
				builder.setContentText(String.format(VDownloaderConfigHelper.NOTIFICATION_CONTENT_TEXT, size));
				builder.setContentIntent(contentIntent);

				Notification notification = builder.build();
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				// Reusing id 1 replaces the same notification on each call.
				startForeground(1, notification);
			} else {
				stopForeground(true);
			}
		}
	}

	/**
	 * Here it is only submitted to the executor as a Runnable, so it runs on a pool thread, not as
	 * its own thread.
	 */
	private static class DownloaderThread extends Thread {
		private Object mVParser;
		private Method mParseMethod;
		private String mUrl;
		private String mPath;
		private VideoDownloader.OnInfoListener mInfoListener;
		private VideoDownloader.OnErrorListener mErrorListener;
		private VideoDownloader mVideoDownloader = null;
		private boolean mParse;

		/**
		 * 
		 * @param vparser
		 * @param parseMethod
		 * @param url
		 * @param path
		 * @param infoListener
		 * @param errorListener
		 * @param parse
		 *            是否需要解析片源地址
		 */
		public DownloaderThread(Object vparser, Method parseMethod, String url, String path, VideoDownloader.OnInfoListener infoListener, VideoDownloader.OnErrorListener errorListener, boolean parse) {
			mVParser = vparser;
			mParseMethod = parseMethod;
			mUrl = url;
			mPath = path;
			mInfoListener = infoListener;
			mErrorListener = errorListener;
			mParse = parse;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Any exception, reflection failures included, is reported as ERR_IO_EXCEP with extra
			// 0.
			try {
				if (mParse) {
					// With parse true the url goes through the reflected parse method, and the
					// videoUri field of the returned object is downloaded instead of the url.
					Object video = mParseMethod.invoke(mVParser, mUrl);
					if (video != null) {
						// Built once per instance, so running the same object again reuses the
						// downloader.
						if (mVideoDownloader == null) {
							Field field = Class.forName("com.yixia.vparser.model.Video").getDeclaredField("videoUri");
							String videoUri = (String) field.get(video);
							mVideoDownloader = VideoDownloader.create(videoUri, mPath, mInfoListener, mErrorListener);
						}
						mVideoDownloader.start();
					} else {
						mErrorListener.onError(VideoDownloader.ERR_IO_EXCEP, 0);
					}
				} else {
					if (mVideoDownloader == null) {
						mVideoDownloader = VideoDownloader.create(mUrl, mPath, mInfoListener, mErrorListener);
					}
					mVideoDownloader.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mErrorListener.onError(VideoDownloader.ERR_IO_EXCEP, 0);
			}
		}
	}

	/**
	 * Maps each url to its Future beside a fixed executor; every method locks the pool, and after
	 * shutdown it reports no activity.
	 */
	private static class ThreadPool {
		// We use a factory to name the threads. The name will appear in
		// logs and is useful for debugging.
		private static final ThreadFactory sThreadFactory = new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				return new Thread(r, "DownloaderThread #" + mCount.getAndIncrement());
			}
		};

		private boolean mStopped = false;
		private HashMap<String, Future<?>> mTasks = new HashMap<String, Future<?>>(6);
		/**
		 * Core and maximum are both 6 with an unbounded queue, so at most six downloads run and
		 * the rest wait in submission order.
		 */
		private ThreadPoolExecutor mQueue = new ThreadPoolExecutor(6, 6, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);

		public void queue(DownloaderThread run, String path) {
			synchronized (this) {
				mTasks.put(path, mQueue.submit(run));
			}
		}

		public int getCount() {
			synchronized (this) {
				// Counts busy threads, not queued jobs.
				return mStopped ? 0 : mQueue.getActiveCount();
			}
		}

		public synchronized void complete(String path) {
			if (mTasks.containsKey(path)) {
				mTasks.remove(path);
			}
		}

		public synchronized boolean remove(String path) {
			if (mTasks.containsKey(path)) {
				// cancel(true) interrupts a running job or drops a queued one; true only means a
				// task was known, not that it has stopped.
				mTasks.get(path).cancel(true);
				return true;
			}
			return false;
		}

		public boolean isRunning() {
			synchronized (this) {
				return !mStopped && mQueue.getActiveCount() > 0;
			}
		}

		public void shutdown() {
			synchronized (this) {
				if (!mStopped) {
					// shutdownNow interrupts running workers and drops queued ones; mStopped makes
					// later calls no-ops.
					mTasks.clear();
					mQueue.shutdownNow();
					mStopped = true;
				}
			}
		}
	}

	private static class WifiReceiver extends BroadcastReceiver {
		/**
		 * Held weakly so the registered receiver does not keep the service reachable.
		 */
		private WeakReference<DownloaderService> mService;

		private WifiReceiver(DownloaderService service) {
			mService = new WeakReference<DownloaderService>(service);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context
		 * , android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 检测网络状态
			DownloaderService service = mService.get();
			if (service != null) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				// Enabling, disabling, disabled and unknown all stop every download; enabled
				// restarts nothing.
				switch (state) {
				case WifiManager.WIFI_STATE_ENABLED:
					// 不做任何处理
					break;
				default:
					service.stopAll();
					break;
				}
			}
		}
	}

	/**
	 * 返回Service实例的Binder
	 * 
	 */
	public class LocalBinder extends Binder {
		/**
		 * In-process clients that bind through onBind use this to call the public methods
		 * directly.
		 */
		public DownloaderService getService() {
			return DownloaderService.this;
		}
	}
}
