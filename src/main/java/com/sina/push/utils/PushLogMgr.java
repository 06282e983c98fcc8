/*
 * Keeps a size-capped diagnostic log on external storage and syncs it with a server, running all
 * of the work on one background thread. writeLog appends an entry only when the server-controlled
 * loggable flag is on, storage is present, the log directory is at most 100 KB and a gdid is
 * known. Each entry holds the time since the file's start header, followed by the pipe-joined
 * parameters. checkLoggable asks the server at most hourly whether logging is on and stores the
 * answer in preferences. uploadLog, at most every twelve hours, sends each file gzipped and
 * deletes it on success; preference anchors hold the time of each last completed round.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.LoggablePacket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushLogMgr {
/**
 * 日志目录的最大字节数为100K
 */
	private static final long MAX_FILE_LENGTH = 1024*100;
	private PreferenceUtil mPref;
	public static final int LOG_TYPE_COMMON_INFO = 10;
	public static final int LOG_TYPE_CONN = 1;
	public static final int LOG_TYPE_IO_EX = 2;
	public static final int LOG_TYPE_API_ERR = 3;
	public static final int LOG_TYPE_NET_CHANGE = 4;
	public static final int LOG_TYPE_RECV_PUSH = 5;
	public static final int LOG_TYPE_IS_MASTER = 6;
	public static final int LOG_TYPE_SERVICE_START = 7;
	public static final int LOG_TYPE_SERVICE_STOP = 8;
	public static final int LOG_TYPE_LOCAL_ERR = 9;
	private Context mContext;
	/**
	 * A single-thread pool, so writes, checks and uploads run one at a time in submission order,
	 * and an upload never overlaps an append.
	 */
	private ExecutorService mExecutor;
	/**
	 * Appended to the external storage root to form mLogDir.
	 */
	public static final String LOG_PATH = "/sina/mpslog/";
	private String mLogDir;
	private final static int CONNECT_TIMEOUT = 1000*10;// 10 second
	private final static int READ_TIMEOUT = 1000*60;// 60 second
	private static PushLogMgr instance;
	/**
	 * Guards appends within this process; the FileLock taken in writeLog adds exclusion against
	 * other processes writing the same file.
	 */
	private Object lock = new Object();
	private PushLogMgr(Context ctx) {
		mContext = ctx;
		mPref = PreferenceUtil.getInstance(mContext);
		mLogDir = new StringBuilder().append(
				Environment.getExternalStorageDirectory().toString()).append(
						LOG_PATH).toString();
		mExecutor = Executors.newFixedThreadPool(1);
	}

	public synchronized static PushLogMgr getInstance(Context ctx) {
		if (instance == null) {
			instance = new PushLogMgr(ctx);
		}
		return instance;
	}

	/**
	 * 记录日志
	 */
	public void writeLog(final String... logParams) {
		// Returns at once; the parameters are written later on the executor thread, and failures
		// there are only printed.
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					FileOutputStream fos = null;
					// A local FileLock, separate from the lock field used by the synchronized
					// block above.
					FileLock lock = null;
					try {
						File logFile = prepareLogFile();
						if (logFile != null) {
							fos = new FileOutputStream(logFile, true);
							// The exclusive lock stays held across recordLog, which opens its own
							// streams on the same file.
							lock = fos.getChannel().lock();
							recordLog(logFile, logParams);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (lock != null) {
							try {
								lock.release();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				}
			}
		});
	}
	
	public void writeIOExLog(IOException e,String addr){
		// Records LOG_TYPE_IO_EX with the exception message, the current network state name and
		// the local IP.
		writeLog(String.valueOf(LOG_TYPE_IO_EX),e.getMessage(), NetworkState.netStatus.name(),SinaPushUtil.getLocalIp(mContext));
	}

	/**
	 * 检查并返回可以被记录log的文件对象
	 */
	private File prepareLogFile() {
		// Returns null, so nothing is written, when logging is off, no SD card is present, the
		// directory already exceeds MAX_FILE_LENGTH or the gdid is empty. The size check covers
		// the whole directory, so once it passes 100 KB every write stops until uploadLog deletes
		// files.
		File logFile = null;
		try {
		if (!mPref.isClientLoggable()) {
			return null;
		}
		if (!SinaPushUtil.isSDCardExist()) {
			return null;
		}
		File logsDir = new File(mLogDir);
		if (!logsDir.exists()) {
			logsDir.mkdirs();
		}
		if (SinaPushUtil.getDirectoryFileSize(logsDir) > MAX_FILE_LENGTH) {
			return null;
		}
		if(mPref.getAppId()==null||TextUtils.isEmpty(mPref.getGdid())){
			return null;
		}
		// The name has the form gdid_time_appid.log; writes that get the same time string from
		// getLogNameTimeStr share one file.
		String fileName = new StringBuilder(mPref.getGdid()).append("_")
				.append(SinaPushUtil.getLogNameTimeStr()).append("_")
				.append(mPref.getAppId()).append(".log")
				.toString();
		 logFile = new File(logsDir, fileName);
		}catch(Exception e){
			e.printStackTrace();
		}
		return logFile;
	}

	/**
	 * log记录的具体项目
	 * 日志记录中内容说明：
	 * 第一行start=开始时间（毫秒）；appid；gdid
	 * 以后每一行
	 * 时间戳(相对于startTime)|各项参数
	 */
	private void recordLog(File logFile, String... logParams) {
		FileOutputStream fos = null;
		long startTime = 0;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					logFile)));
			fos = new FileOutputStream(logFile, true);
			// Only the first line is read, to find the header.
			String firstLineTime = br.readLine();
			if (!TextUtils.isEmpty(firstLineTime)) {
				// Takes the text between '=' and the first ';'; for example, the header
				// start=5000;7;g1 gives 5000. A malformed header throws NumberFormatException,
				// which is caught below, and then nothing is appended.
				startTime = Long.parseLong(firstLineTime.substring(
						firstLineTime.indexOf("=") + 1,
						firstLineTime.indexOf(";")));
			} else {
				// For an empty or new file the header is written first, so later entries can be
				// timed relative to it.
				startTime = System.currentTimeMillis();
				String fileTimeContent = getStartTimeStr(startTime);
				fos.write(fileTimeContent.getBytes("UTF-8"));
			}
			String logContent = getLogContentStr(startTime, logParams);
			fos.write(logContent.getBytes("UTF-8"));
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private String getStartTimeStr(long startTime) {
		// The header has the form start=<ms>;<appid>;<gdid>; followed by CRLF, which is the format
		// the parser in recordLog expects.
		StringBuilder sb = new StringBuilder();
		sb.append("start=").append(startTime).append(";")
				.append(mPref.getAppId()).append(";")
				.append(mPref.getGdid()).append(";")
				.append("\r\n");
		return sb.toString();
	}
	private String getLogContentStr(long startTime,String... logParams){
		// With no parameters the result is an empty string, so nothing is appended.
		if(logParams.length ==0){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// For example, startTime 5000 with current time 5250 and params "1","ok" gives 250|1|ok;
		// entries end with ';' and no line break.
		sb.append(System.currentTimeMillis()-startTime).append("|");
		for(int i=0;i<logParams.length-1;i++){
			sb.append(logParams[i]).append("|");
		}
		sb.append(logParams[logParams.length-1]).append(";");
		return sb.toString();
	}
	/**
	 * 1.检查是否需要日志模式
	 */
	public void checkLoggable() {
		mExecutor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					// The anchor defaults to 0, so the first check always runs; Math.abs also lets
					// a clock set back by more than an hour trigger a check.
					long lastCheckAnchor = mPref
							.getLong(PreferenceUtil.LAST_CHECK_LOGGABLE_ANCHOR);
					if ((Math.abs(System.currentTimeMillis()
							- lastCheckAnchor)) < 3600000) {
						return;
					}
					Bundle param = new Bundle();
					param.putString("gdid", mPref.getGdid());
					param.putString("ua", mPref.getClient_ua()); // ua string
					param.putString("app_id", mPref.getAppId());
					param.putString("wm", mPref.getWM());
					String responseData = HttpManager.post(
							"https://api.weibo.cn/2/push/log_get", param);
					// checkResponse may throw on an error response; the anchor is then not
					// updated, so the next call tries again.
					ResponseDataParser.checkResponse(responseData);
					LoggablePacket packet = ResponseDataParser
							.parseLoggablePacket(responseData);
					// Only 0 and 1 change the flag; any other value leaves it as it was, while the
					// anchor still advances.
					if (packet.getOpen() == 0) {
						mPref.setClientLoggable(false);
					} else if (1 == packet.getOpen()) {
						mPref.setClientLoggable(true);
					}
					mPref.putLong(PreferenceUtil.LAST_CHECK_LOGGABLE_ANCHOR,
							System.currentTimeMillis());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (PushParseException e) {
					e.printStackTrace();
				} catch (PushApiException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * 上传日志
	 */
	public void uploadLog() {

		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					long lastCheckAnchor = mPref
							.getLong(PreferenceUtil.LAST_UPLOAD_LOG_ANCHOR);
					// Runs at most every twelve hours, and only when external storage is present.
					if ((Math.abs(System.currentTimeMillis() - lastCheckAnchor)) < 43200000
							|| !SinaPushUtil.isSDCardExist()) {
						return;
					}
					File logsDir = new File(mLogDir);
					File[] logFiles = logsDir.listFiles();
					// Each file is uploaded in its own request.
					for (File file : logFiles) {
						if (file.isDirectory()) {
							continue;
						}
						Bundle param = new Bundle();
						param.putString("gdid", mPref.getGdid());
						param.putString("app_id", mPref.getAppId());
						byte[] logContent = SinaPushUtil.getGZipFileBytes(file);
						// If gzipping gives null, the request is still sent, without log_file.
						if (logContent != null) {
							param.putByteArray("log_file", logContent);
						}
						String responseData = HttpManager.postRequest(
								"https://api.weibo.cn/2/push/log_upload", param, null,
								CONNECT_TIMEOUT, READ_TIMEOUT);
						ResponseDataParser.checkResponse(responseData);
						// A file is deleted only on a "success" result and otherwise stays for the
						// next round; an exception on any file ends the loop and leaves the anchor
						// unchanged.
						if ("success".equals(ResponseDataParser
								.parseResult(responseData).getResult())) {
							LogUtil.debug("delete file");
							file.delete();
						}
					}
					mPref.putLong(PreferenceUtil.LAST_UPLOAD_LOG_ANCHOR,
							System.currentTimeMillis());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (PushParseException e) {
					e.printStackTrace();
				} catch (PushApiException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
