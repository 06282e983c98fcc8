/*
 * Polls the push server over HTTPS, either on demand or on an alarm whose period is held in a
 * static field shared by all instances. startHttpPush runs one request on a new thread. request
 * posts device, user and network state plus a reason code, and hands each received message to the
 * service's onPush. It then passes the reply to PushTaskManager.updatePushTaskStatus, so the
 * server can switch channels and the poll period. A reply saying the AID is missing or invalid
 * triggers an AID report through AidReport. If the stored AID changed as a result, it also
 * triggers an immediate repeat poll.
 */
package com.sina.push.connection;

import android.os.Bundle;
import android.os.Looper;

import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.HttpMessageParser;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

/**
 * HTTP POLL
 */
public class HttpPushTask {
	private SinaPushService mSinaPush;	

	private PushLogMgr mLogMgr;

	private PreferenceUtil mPref;

	/**
	 * 第一次连接MPS时
	 */
	public static final int TYPE_MPS_FIRST_CHECK_IN = 1;
	/**
	 * 网络切换时
	 */
	public static final int TYPE_NETWORK_SWITCH = 2;
	/**
	 * 用户重新切换Push开关时
	 */
	public static final int TYPE_USER_SWITCH = 3;
	/**
	 * 定时器唤醒
	 */
	public static final int TYPE_TIMER_LOOP = 4;
	/**
	 * 长连接不可用时
	 */
	public static final int TYPE_SOCKET_UNAVAILABLE = 5;
	/**
	 * 返回结果为正常
	 */
	public static final int RESULT_NORMAL = 0;
	/**
	 * 返回结果无AID或AID无效
	 */
	public static final int RESULT_NO_AID_OR_AID_IS_INVALID = 1;

	/**
	 * HTTP轮询间隔
	 */
	private static volatile long mHttpRequestLoopInterval = 1000 * 60 * 5;	
	private String mUrl = "https://api.weibo.cn/2/push/sc_get_msgs";

	private Thread runner = null;
	private volatile boolean mIsRunning = false;

	/**
	 * socket不可用时，可开启http轮序通道
	 */
	public static final int FLAG_RUN_WHEN_SOCKET_UNAVAILABLE = 1;
	/**
	 * socket不可用时，禁止开启http轮序通道
	 */
	public static final int FLAG_CLOSE_WHEN_SOCKET_UNAVAILABLE = 0;	
	
	/**
	 * 是否在socket中断时可以启动http短连接
	 */
	private boolean startHttpConnWhenSocketUnavailable = true;

	public HttpPushTask(SinaPushService sinaPush) {
		this.mSinaPush=sinaPush;
		this.mPref=sinaPush.getPreferenceUtil();
		this.mLogMgr=sinaPush.getPushLogMgr();
		
		// Starts true so the first socket fallback may poll. PushTaskManager clears it after a
		// successful poll and sets it again on a first socket attempt.
		startHttpConnWhenSocketUnavailable=true;
	}

	/**
	 * 初始化HttpPush Alarm
	 */
	public void registerHttpPushTaskAlarm() {
		if (mSinaPush.getPushAlarmManager() != null) {
			// The alarm uses the interval current at this moment. A later
			// setHttpRequestLoopInterval only takes effect after cancelling and registering again,
			// as updatePushTaskStatus does.
			mSinaPush.getPushAlarmManager().registerAlarm(PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK, mHttpRequestLoopInterval, false);
		}
	}

	/**
	 * 取消HttpPush Alarm
	 */
	public void cancelHttpPushTaskAlarm() {
		if (mSinaPush.getPushAlarmManager() != null) {
			mSinaPush.getPushAlarmManager().cancleAlarm(PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK);
		}
	}

	/**
	 * 启动HTTP轮序通道消息获取,用户收取推送消息或执行MPS的相关信息
	 * 
	 * @param type  请求类型
	 */
	public void startHttpPush(final int type) {
		
		// Each call starts a new thread. A call made while a poll is still running is not refused.
		mIsRunning = true;

		runner = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();

				try {
					// Network and parse errors are logged inside request. Anything thrown while
					// building the request reaches the catch below instead.
					request(type);
				} catch (Exception e) {

					e.printStackTrace();
					LogUtil.debug("HttPPushTaskRunner ex: " + LogUtil.parseException(e));

					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), e.toString() + " " + e.getMessage());

				} finally {
					mIsRunning = false;
					runner = null;
					Looper.myLooper().quit();
				}
				Looper.loop();
			}
		});

		runner.setName("HttpPush-task");
		runner.start();

	}

	/**
	 * HTTP轮序取消
	 */
	public void stopHttpPush() {
		// Only cancels the periodic alarm. A poll thread that has already started still finishes
		// its request.
		cancelHttpPushTaskAlarm();
	}

	/**
	 * HTTP轮序
	 */
	private void request(int type) {
		
		
		LogUtil.debug("HTTPPushTask.Request");

		Bundle postData = new Bundle();
		postData.putString("aid", mPref.getAid());
		postData.putString("gdid", mPref.getGdid());
		postData.putString("appid", mPref.getAppId());
		postData.putString("gsid", mPref.getGsid());
		postData.putString("uid", String.valueOf(mPref.getUid()));
		postData.putString("wm", mPref.getWM());
		postData.putString("network_type", NetworkState.netStatus.name());
		postData.putString("apn", NetworkState.getPreferApn(mSinaPush.getApplicationContext()));
		// The reason code is one of the TYPE_ constants and tells the server why this poll was
		// made.
		postData.putString("type", String.valueOf(type));
		postData.putString("client_ua", mPref.getClient_ua());
		// Reports the socket channel state so the server can choose the channel in its reply.
		postData.putString("lc_state", String.valueOf(mSinaPush.getPushTaskManager().getSocketConnectionState()));
		try {

			String retStr = HttpManager.post(mUrl, postData);

			HttpPushMsgPacket httpPushMsgPacket = HttpMessageParser.parse(retStr);
			LogUtil.debug("HTTPPushTask.Rec: " + httpPushMsgPacket);
			// A null packet, or a result other than 0 or 1, is dropped without error.
			if (httpPushMsgPacket != null && httpPushMsgPacket.getResult() == RESULT_NORMAL) {

				// The count is checked first, but the loop itself walks the full message list.
				if (httpPushMsgPacket.getMessageCount() > 0) {
					for (int i = 0; i < httpPushMsgPacket.getPushMsgList().size(); i++) {
						PushMsgPacket pushMsg = httpPushMsgPacket.getPushMsgList().get(i);

					
						mSinaPush.onPush(pushMsg);
					}
				}
				// Runs after the messages are dispatched. It applies the server's channel choice
				// and poll period, and clears the socket-fallback flag.
				if (mSinaPush.getPushTaskManager() != null)
					mSinaPush.getPushTaskManager().updatePushTaskStatus(httpPushMsgPacket);

			} else if (httpPushMsgPacket != null && httpPushMsgPacket.getResult() == RESULT_NO_AID_OR_AID_IS_INVALID) {
				String newAid = httpPushMsgPacket.getAid();

				// isAidNeedReport also saves the new AID. The check below depends on that save: it
				// repeats the poll only when the stored AID no longer matches the one just sent.
				if (newAid != null && !newAid.equals("") && AidReport.getInstance(mSinaPush).isAidNeedReport(newAid)) {
					AidReport.getInstance(mSinaPush).reportAid();
				}
				// 已换用新的aid时才立即重新轮询
				if (!mPref.getAid().equals(postData.getString("aid")))
					startHttpPush(type);
			}

		} catch (Exception e) {
		
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_IO_EX), e.toString(), e.getMessage());
			LogUtil.error("get http push request err", e);
		}

	}

	/**
	 * 设置轮序间隔
	 */
	public void setHttpRequestLoopInterval(long interval) {
		// Value is in milliseconds. The field is static, so the new period applies to every
		// instance at the next alarm registration.
		mHttpRequestLoopInterval = interval;
	}

	/**
	 * 获取轮序间隔
	 */
	public long getHttpRequestLoopInterval() {
		return mHttpRequestLoopInterval;
	}

	public boolean isStartHttpConnWhenSocketUnavailable() {
		return startHttpConnWhenSocketUnavailable;
	}

	public void setStartHttpConnWhenSocketUnavailable(boolean startHttpConnWhenSocketUnavailable) {
		this.startHttpConnWhenSocketUnavailable = startHttpConnWhenSocketUnavailable;
	}

}
