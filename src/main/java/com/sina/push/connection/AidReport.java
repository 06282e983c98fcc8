/*
 * Keeps the device's AID in preferences and reports it to a fixed HTTPS endpoint on a background
 * thread. HttpPushTask first calls isAidNeedReport with an AID from the server, which saves a
 * changed value and marks it pending. It then calls reportAid, which posts the stored app id, AID,
 * UA and gdid and clears the pending flag when the server answers "0". When every attempt fails,
 * the report thread asks PushTaskManager to restart the socket push.
 */
package com.sina.push.connection;

import android.os.Bundle;
import android.os.Looper;

import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.AidReportResult;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

/**
 * AID上报
 */
public class AidReport {
	private SinaPushService mSinaPush; 

	private PreferenceUtil mPref;

	private PushLogMgr mLogMgr;
	
	/**
	 * 返回结果为正常
	 */
	public static final String RESULT_NORMAL = "0";

	/**
	 * 需要上报AID
	 */
	public static final String FLAG_NEED_REPORT_AID = "1";

	/**
	 * 不需要上报AID
	 */
	public static final String FLAG_NOT_NEED_REPORT_AID = "0";

	/**
	 * Attempts per report. Both a non-"0" result and an exception count toward this limit.
	 */
	private final int MAX_RETRY_TIMES = 3;

	/**
	 * Pause in milliseconds (20 s) after a failed attempt before the next one.
	 */
	private final long INTERVAL = 1000 * 20;

	private final long MAX_INTERVAL = 1000 * 60 * 10;

	private static AidReport instance;

	private Thread runner = null;

	private volatile boolean mIsRunning = false;

	private String mUrl = "https://api.weibo.cn/2/push/update.php";

	private AidReport(SinaPushService sinaPush) {
		mSinaPush=sinaPush;
		mPref = sinaPush.getPreferenceUtil();
		mLogMgr = sinaPush.getPushLogMgr();
	}

	/**
	 * One shared instance. Only the service passed on the first call is kept, and later arguments
	 * are ignored.
	 */
	public synchronized static AidReport getInstance(SinaPushService sinaPush) {
		if (instance == null) {
			instance = new AidReport(sinaPush);
		}
		return instance;
	}

	/**
	 * 判断是否上报AID
	 */
	public boolean isAidNeedReport(String newAid) {
		// Returns true when a report is due. If the new AID differs from the stored one, it is
		// saved and marked pending (stored "A", new "B" gives true). An unchanged non-empty AID
		// returns the saved pending flag, which a successful report clears. An unchanged empty AID
		// gives false. Callers rely on the save happening here.
		boolean flag = false;

		if (!mPref.getAid().equals(newAid)) {
			LogUtil.debug("report aid local aid -> " + mPref.getAid());
			LogUtil.debug("report aid new aid -> " + newAid);

			// 设置aid、上报状态
			mPref.setNeedReportAid(FLAG_NEED_REPORT_AID);
			mPref.setAid(newAid);

			flag = true;
		} else if (!mPref.getAid().equals("")) {
			if (mPref.isNeedReportAid()) {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * AID上报
	 */
	public void reportAid() {
		mIsRunning = true;

		runner = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();

				try {
					LogUtil.debug("report aid Start : "+mPref.getClient_ua());
					Bundle data = new Bundle();

					data.putString("app_id", mPref.getAppId());
					data.putString("device_key", mPref.getAid());
					data.putString("ua", mPref.getClient_ua());
					data.putString("gdid", mPref.getGdid());
					data.putString("of", "json");

					// Trace for a server that keeps failing: attempts one and two are each
					// followed by a 20 s sleep. The third failure raises, the inner catch rethrows
					// it, and the outer catch restarts socket push.
					int retryTimes = 0;

					while (retryTimes < MAX_RETRY_TIMES) {
						LogUtil.debug("report aid mRetryTimes :" + retryTimes);

						try {
							String retStr = HttpManager.post(mUrl, data);
							ResponseDataParser.checkResponse(retStr);
							AidReportResult result = ResponseDataParser
									.parseAidReportResult(retStr);
							LogUtil.debug("report aid retStr:" + retStr);
							LogUtil.debug("report aid result: "+ result.toString());

							if (result instanceof AidReportResult) {
								if (result.getResult().equals(RESULT_NORMAL)) {
									// Only a "0" result clears the pending flag, so a later
									// isAidNeedReport with the same AID returns false.
									mPref.setNeedReportAid(FLAG_NOT_NEED_REPORT_AID);
									LogUtil.debug("report aid success!");
									break;
								} else {
									mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR), "report aid fail !", "receive result : " + result);
									LogUtil.debug("report aid fail! Result = " + result.getResult());
								}

								retryTimes++;

								if (retryTimes >= MAX_RETRY_TIMES) {
									throw new Exception();
								}
							}
						} catch (Exception e) {
							retryTimes++;

							if (retryTimes >= MAX_RETRY_TIMES) {
								throw e;
							}

							mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_IO_EX), e.toString(), e.getMessage());
							LogUtil.error("report aid err", e);
						}

						Thread.sleep(INTERVAL);
					}
				} catch (Exception e) {
					// Reached only after the last attempt fails. The socket channel is then
					// restarted through the service's PushTaskManager.
					LogUtil.debug("report aid reStart Push!");

					if (mSinaPush.getPushTaskManager() != null) {
						mSinaPush.getPushTaskManager().restartSocketPush();
					}
				} finally {
					// Runs whether the report succeeded or failed.
					mIsRunning = false;
					runner = null;
					Looper.myLooper().quit();
				}

				Looper.loop();
			}
		});

		runner.setName("aid report-thread");
		runner.start();
	}

}
