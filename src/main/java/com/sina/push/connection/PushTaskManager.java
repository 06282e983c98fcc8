/*
 * Owns one socket task and one HTTP poll task for the service and switches between them. Callers
 * start, stop or restart the socket channel through it. The socket side reports its attempt count
 * so that a poll can stand in while the socket fails. Each successful poll reply is fed back into
 * updatePushTaskStatus. That method starts the socket when the server asks for it, cancels or
 * re-times the poll alarm, and stores the chosen channel type.
 */
package com.sina.push.connection;

import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

/**
 * 推送Task管理接口对象
 */
public class PushTaskManager {

	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;

	private SinaPushService mSinaPush;

	/**
	 * Socket推送Task
	 */
	private SocketPushTask mSocketPushTask;

	/**
	 * Http推送Task
	 */
	private HttpPushTask mHttpPushTask;

	public PushTaskManager(SinaPushService sinaPush) {
		this.mSinaPush = sinaPush;

		mPref = sinaPush.getPreferenceUtil();

		mLogMgr = sinaPush.getPushLogMgr();

		// socket长连接
		mSocketPushTask = new SocketPushTask(sinaPush);

		// http短连接
		mHttpPushTask = new HttpPushTask(sinaPush);

		// 启动http短连接定时器
		if (SwitchTagManager.getInstance(mPref).isHttpConnectionOpen()) {
			// The timer is set up here only if the saved channel type already has HTTP open.
			mHttpPushTask.registerHttpPushTaskAlarm();
		}
	}

	/**
	 * 启动SocketPushTaskRunner
	 */
	public void startSocketPush() {
		if (mSocketPushTask != null) {
			mSocketPushTask.startSocketPush();
		}
	}

	/**
	 * 关闭SocketPush
	 */
	public void stopSocketPush() {
		if (mSocketPushTask != null) {
			mSocketPushTask.stopSocketPush();
		}
	}

	/**
	 * 重启Socket推送
	 */
	public void restartSocketPush() {

		// Also used by AidReport after all of its report attempts fail.
		stopSocketPush();
		startSocketPush();
	}

	/**
	 * 启动{@link HttpPushTask}
	 * 
	 * @param type 请求类型
	 */
	public void startHttpPush(int type) {
		if (mHttpPushTask != null) {
			mHttpPushTask.startHttpPush(type);
		}
	}

	/**
	 * 如socket未开启，起http短连接
	 * 
	 * @param socketTryAttempts
	 *            ：socket连接尝试次数
	 */
	public void startHttpPushIfSocketIsNotWork(long socketTryAttempts) {

		// Trace: count 1 re-arms the flag and starts nothing. Count 2 starts a poll of type
		// TYPE_SOCKET_UNAVAILABLE. If that poll succeeds, updatePushTaskStatus clears the flag, so
		// count 3 and later start nothing until a call with count 1 sets it again. A failed poll
		// leaves the flag set, so each further count polls again.
		if (socketTryAttempts == 1) {
			mHttpPushTask.setStartHttpConnWhenSocketUnavailable(true);
		}

		if (socketTryAttempts >= 2) {
			LogUtil.debug("SocketPushTaskRunner.doesn't work，Run HttpPushTask");

			if (mHttpPushTask.isStartHttpConnWhenSocketUnavailable()) {
				startHttpPush(HttpPushTask.TYPE_SOCKET_UNAVAILABLE);
			}
		}
	}

	/**
	 * 中断Socket连接
	 */
	public void interrupteSocketRunner() {
		if (mSocketPushTask != null) {
			mSocketPushTask.interrupteSocketRunner();
		}

	}

	/**
	 * 判断Socket任务是否启动
	 */
	public boolean isSocketPushTaskRunnerRunning() {
		return mSocketPushTask != null ? mSocketPushTask.isSocketPushTaskRunnerRunning() : false;
	}

	/**
	 * 返回Socket连接状态
	 */
	public int getSocketConnectionState() {
		// With no socket task the state reads as unavailable. HttpPushTask sends this value as
		// lc_state.
		return mSocketPushTask != null ? mSocketPushTask.getSocketConnectionState() : SocketPushTask.SOCKET_STATUS_UNAVAILABLE;
	}

	/**
	 * 更新HTTP、SOCKET通道状态
	 */
	public void updatePushTaskStatus(HttpPushMsgPacket httpPushMsgPacket) {

		int newConnType = httpPushMsgPacket.getConnectType();
		// Socket only: make sure the socket runs and stop the poll alarm. Both: make sure the
		// socket runs and keep the alarm. HTTP only, or an unknown value: nothing changes here.
		switch (newConnType) {
		case SwitchTagManager.ConnectionType.HTTPCONNECTION_OPEN:
			break;
		case SwitchTagManager.ConnectionType.SOCKETCONNECTION_OPEN:
			if (!isSocketPushTaskRunnerRunning()) {
				startSocketPush();
			}
			mHttpPushTask.cancelHttpPushTaskAlarm();
			break;
		case SwitchTagManager.ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN:
			if (!isSocketPushTaskRunnerRunning()) {
				startSocketPush();
			}
			break;
		default:
			break;
		}

		/** 增加HTTP、SOCKET通道标记 */
		SwitchTagManager.getInstance(mPref).setConnectType(httpPushMsgPacket.getConnectType());

		// Every successful poll reply clears the fallback flag. Later socket failures then start
		// no poll until a first socket attempt re-arms it.
		mHttpPushTask.setStartHttpConnWhenSocketUnavailable(false);

		// Reads the connection type stored just above, so this reply decides whether the poll
		// period is reset.
		if (SwitchTagManager.getInstance(mPref).isHttpConnectionOpen()) {
			// 重置http短连接心跳
			long interval = httpPushMsgPacket.getReconnectWait() * 1000;

			// reconnectWait is in seconds, so 300 becomes 300000 ms.
			LogUtil.debug("isHttpConnectionOpen, reset HttpPushTaskAlarm interval=" + interval);

			// A zero or negative wait keeps the current alarm and period. A positive one replaces
			// the period, then cancels and re-registers the alarm so the new value is used.
			if (interval > 0) {
				mHttpPushTask.setHttpRequestLoopInterval(interval);
				mHttpPushTask.cancelHttpPushTaskAlarm();
				mHttpPushTask.registerHttpPushTaskAlarm();
			}
		}

	}

	/**
	 * 向MPS发送心跳
	 */
	public void sendHeartBeat() {
		if (mSocketPushTask != null) {
			mSocketPushTask.sendHeartBeat();
		}
	}

	/**
	 * 向MPS发送ClickBack消息
	 */
	public void sendClickFeedBack(ClickFeedBackMessage feedBackMsg) {
		if (mSocketPushTask != null) {
			mSocketPushTask.sendClickFeedBack(feedBackMsg);
		}
	}

	/**
	 * @return the mSocketPushTask
	 */
	public SocketPushTask getSocketPushTask() {
		return mSocketPushTask;
	}

	public HttpPushTask getHttpPushTask() {
		return mHttpPushTask;
	}
}
