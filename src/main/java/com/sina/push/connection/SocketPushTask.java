/*
 * Drives a persistent push socket through a state pattern. Four IPushState objects are built
 * around this task, and a background runner thread calls request() in a loop, which hands off to
 * whichever state is current. The result code of each pass decides whether the loop goes on,
 * stops, refreshes the GDID or sleeps with growing backoff while HTTP push is asked to cover. Auth
 * results switch the current state to login or back to connection. Heartbeats and click feedback
 * are sent only in the data state, and each heartbeat arms a 10-second timer that shuts the socket
 * down unless cancleHBTimeOutTimer runs first.
 */
package com.sina.push.connection;

import android.os.Looper;

import com.sina.push.PushSystemMethod;
import com.sina.push.connection.state.AuthState;
import com.sina.push.connection.state.ConnectionState;
import com.sina.push.connection.state.DataState;
import com.sina.push.connection.state.IPushState;
import com.sina.push.connection.state.LoginState;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.response.AuthPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SocketPushTask {

	/**
	 * Result codes from request() and dealAuthResult. The runner loop stops on 33, 34, 49 and 64,
	 * refreshes the GDID and stops on 17, and backs off on 48; 1 and 32 match none of its
	 * branches, so the loop simply calls request() again.
	 */
	public static final int SWITCH_NORMAL = 0;// 未切换
	public static final int SWITCH_BREAK = 1;// 登录中断，启动心跳
	public static final int SWITCH_WAIT = 32;// 等待下次登陆
	public static final int SWITCH_APIERR = 33;// 程序错误
	public static final int SWITCH_SERVERERR = 34;// 系统维护
	public static final int SWITCH_LOCALERR = 49;// 1.5错误切换至http轮询
	public static final int SWITCH_NETWORK = 48;// 异常，启动定时器切换轮询，断开链接
	public static final int GDID_INVALIDATE = 17;// GDID无效
	public static final int SWITCH_DISCONNECT = 64;// 已断开，stop停止链接
	/**
	 * Values returned by getSocketConnectionState.
	 */
	public static final int SOCKET_STATUS_UNKNOWN = 2;// socket服务处于未知状态
	public static final int SOCKET_STATUS_AVAILABLE = 1;// socket服务可用
	public static final int SOCKET_STATUS_UNAVAILABLE = 0;// socket服务不可用
	private static final int AUTHRESULT_SUCCESS = 0;

	IPushState mConnectionState;// 未链接状态
	IPushState mAuthState;// 链接中状态
	IPushState mLoginState;// 已登录状态
	IPushState mDataState;// 传输状态
	/**
	 * State that request() hands off to; it starts as the connection state and is reset to it by
	 * interrupt, startPush, a failed auth and a heartbeat send error.
	 */
	IPushState mCurrentState;

	private String mAuthServer;// 接入服务器地址
	private int mAuthPort;// 接入服务器端口
	private String mGateway;// 桥接服务器
	private int mGatewayPort;
	/**
	 * Holds the timer from the latest heartbeat so cancleHBTimeOutTimer can stop it before it
	 * fires.
	 */
	private Timer mHeartBeatOutTimer;
	private SocketPushTaskRunner mPushTaskRunner;
	private SinaPushService mSinaPushService;
	private PreferenceUtil mPref;
	private SocketManager mSocketMgr = null;
	private PushLogMgr mLogMgr;
	/**
	 * Click feedback messages keyed by message id, exposed to other classes through
	 * getClickFeedBackMessageHashMaps.
	 */
	private HashMap<String, ClickFeedBackMessage> clickFeedBackMessageHashMaps = new HashMap<String, ClickFeedBackMessage>();

	/**
	 * The four state objects are built once and reused, so state changes are reference swaps
	 * checked with equals elsewhere; the runner is created here, but no thread starts until
	 * startSocketPush.
	 */
	public SocketPushTask(SinaPushService sinaPush) {
		mSinaPushService = sinaPush;
		mPref = sinaPush.getPreferenceUtil();

		mConnectionState = new ConnectionState(this);
		mAuthState = new AuthState(this);
		mLoginState = new LoginState(this);
		mDataState = new DataState(this);
		mCurrentState = mConnectionState;
		mLogMgr = sinaPush.getPushLogMgr();

		mPushTaskRunner = new SocketPushTaskRunner(this);
	}

	/***
	 * 返回0表示成功,其他值为切换/错误代码.
	 */
	public int request() {
		return mCurrentState.request();
	}

	/***
	 * 设置链路状态
	 * 
	 * @param state
	 */
	public void setState(IPushState state) {
		mCurrentState = state;
	}

	/**
	 * Closes any open socket, rewinds to the connection state so the next request() starts over,
	 * and cancels the heartbeat alarm when the service has an alarm manager.
	 */
	public void interrupt() {
		if (mSocketMgr != null) {
			mSocketMgr.shutDownConnection();
		}
		mCurrentState = mConnectionState;

		// 停止Socket Alarm
		if(mSinaPushService.getPushAlarmManager() != null){
			mSinaPushService.getPushAlarmManager().cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
		}
	}

	/***
	 * 启动Sina实时推送
	 */
	public void startSocketPush() {
		// If the runner thread is already alive, this only wakes it from a backoff sleep so it
		// retries at once; otherwise a new thread is started.
		if (mPushTaskRunner != null) {
			if (mPushTaskRunner.isRunning()) {
				interrupteSocketRunner();
			} else {
				mPushTaskRunner.startPush();
			}
		}
	}

	/***
	 * 停止Sina实时推送
	 */
	public void stopSocketPush() {
		if (mPushTaskRunner != null && mPushTaskRunner.isRunning()) {
			mPushTaskRunner.stopPush();
		}
	}

	/**
	 * Sina实时推送链接失败,进行下一次链接
	 */
	public void interrupteSocketRunner() {

		// The thread is interrupted only during the backoff sleep; at any other time this call
		// does nothing.
		if (mPushTaskRunner != null && mPushTaskRunner.isSleeping()) {
			mPushTaskRunner.interrupteRunner();
		}
	}

	/***
	 * 是否正在启动Sina推送
	 */
	public boolean isSocketPushTaskRunnerRunning() {
		if (mPushTaskRunner != null) {
			return mPushTaskRunner.isRunning();
		} else {
			return false;
		}
	}

	/***
	 * 获取Appserver 的socket链接的状态
	 */
	public int getSocketConnectionState() {
		// Available needs a live runner, an attempts count of zero and the data state as current;
		// a live runner with zero attempts in any other state gives unknown, and everything else
		// gives unavailable.
		if (mPushTaskRunner != null && mPushTaskRunner.isRunning() && mPushTaskRunner.getRetryAttempts() == 0) {
			if (mCurrentState instanceof DataState) {
				return SOCKET_STATUS_AVAILABLE;
			} else {
				return SOCKET_STATUS_UNKNOWN;
			}
		} else {
			return SOCKET_STATUS_UNAVAILABLE;
		}
	}

	/***
	 * 授权后处理信息.
	 * 
	 * @param authPacket
	 */
	public int dealAuthResult(AuthPacket authPacket) {
		// Result 0 stores the gateway address and port from the packet, moves to the login state
		// and returns 0. Any other result is logged and falls back to the connection state; 17
		// comes back as GDID_INVALIDATE and every other code becomes SWITCH_APIERR (33), which
		// stops the runner loop.
		int authResult = authPacket.getResult();
		int result = 0;

		if (authResult == AUTHRESULT_SUCCESS) {
			// 检测是否需要上报 aid 值
			if (AidReport.getInstance(mSinaPushService).isAidNeedReport(authPacket.getAid()))
				AidReport.getInstance(mSinaPushService).reportAid();

			mGateway = authPacket.getGatewayIp();
			mGatewayPort = authPacket.getGatewayPort();
			setState(mLoginState);
		} else {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR), String.valueOf(authResult));
			setState(mConnectionState);
			if (authResult == GDID_INVALIDATE) {
				result = GDID_INVALIDATE;
			} else {
				result = SWITCH_APIERR;
			}
		}
		return result;
	}

	public void sendClickFeedBack(ClickFeedBackMessage clickFeedBackMessage) {
		try {
			// Outside the data state the message is dropped: not sent and not stored.
			if (mCurrentState.equals(mDataState)) {
				LogUtil.debug("PushTask.DataState.sendClickFeedBack");
				LogUtil.debug("send: " + clickFeedBackMessage);
				// The first message for an id is kept; a later one with the same id is still sent
				// but does not replace the stored entry.
				if (!clickFeedBackMessageHashMaps.containsKey(clickFeedBackMessage.getMsgid()))
					clickFeedBackMessageHashMaps.put(clickFeedBackMessage.getMsgid(), clickFeedBackMessage);

				mSocketMgr.sendMessageOnly(clickFeedBackMessage.getBinMessage());
			}
		} catch (IOException ex) {
			mLogMgr.writeIOExLog(ex, "sendClickFeedBack");
		}
	}

	/**
	 * 发送心跳
	 */
	public void sendHeartBeat() {
		try {
			if (mCurrentState.equals(mDataState)) {
				LogUtil.debug("PushTask.DataState.sendHeartBeat");
				// The app id is held as a string and parsed to int here; only IOException is
				// caught below.
				HeartBeatMessage heartbeat = new HeartBeatMessage(mPref.getAid(), Integer.parseInt(mPref.getAppId()));
				LogUtil.debug("send: " + heartbeat);
				// The no-response timer is armed before the send, so an unanswered heartbeat
				// closes the socket after 10 seconds.
				mHeartBeatOutTimer = getHBTimeOutTimer();
				mSocketMgr.sendMessageOnly(heartbeat.getBinMessage());
				useHeatBeatLocalStrategy();
			}
		} catch (IOException ex) {
			// A failed send closes the socket and rewinds to the connection state, so the next
			// request() starts from there.
			mLogMgr.writeIOExLog(ex, "heartbeat");
			mSocketMgr.shutDownConnection();
			setState(mConnectionState);
		}
	}

	/***
	 * 根据策略作出不同的应对，当前策略就算什么都不做.
	 */
	private void useHeatBeatLocalStrategy() {
	}

	/**
	 * Returns null if creating or scheduling throws, and then no timeout is armed for this
	 * heartbeat.
	 */
	private Timer getHBTimeOutTimer() {
		LogUtil.debug("HeartBeat gettimeOutTimer");
		Timer timer = null;
		try {
			timer = new Timer();
			// The task captures the socket manager current at send time, so it closes that
			// connection even if the field is replaced later.
			timer.schedule(new CancleHBTimerTask(mSocketMgr), 10 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
			timer = null;
		}
		return timer;
	}

	public void cancleHBTimeOutTimer() {
		if (mHeartBeatOutTimer != null) {
			LogUtil.debug("HeartBeat cancel Timer");
			mHeartBeatOutTimer.cancel();
		}
	}

	private class CancleHBTimerTask extends TimerTask {
		SocketManager mgr;

		public CancleHBTimerTask(SocketManager socketManager) {
			super();
			this.mgr = socketManager;
		}

		@Override
		public void run() {
			LogUtil.debug("HeartBeat TimerTask run");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String current_time = format.format(Calendar.getInstance().getTime());
			mLogMgr.writeLog("HeartBeat No Response,shut down Connection. time=" + current_time);
			LogUtil.debug("HeartBeat No Response,shut down Connection");

			if (mgr != null)
				mgr.shutDownConnection();

		}
	};

	/**
	 * Owns the background thread; the flags are volatile so that changes made by stopPush on
	 * another thread are seen by the loop, and the getters read current values.
	 */
	private class SocketPushTaskRunner {

		private volatile boolean mIsRunning = false;
		private volatile boolean mIsSleeping = false;
		private Thread runner = null;
		/**
		 * Consecutive network-failure retries; cleared on a successful pass and when the thread
		 * ends, and used for both retryWaitTime and the HTTP fallback call.
		 */
		private long attempts;// 用于统计连接重试次数
		private SocketPushTask mSocketPushTask;

		public SocketPushTaskRunner(SocketPushTask task) {
			this.mSocketPushTask = task;
		}

		public void startPush() {
			mIsRunning = true;
			// Reset to the connection state so each new thread begins by connecting.
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			runner = new Thread(new Runnable() {

				@Override
				public void run() {
					// Gives this thread its own Looper before request() runs on it.
					Looper.prepare();
					try {
						while (mIsRunning) {
							if (mSocketPushTask != null) {
								int result = mSocketPushTask.request();

								if (result == 0) {
									// A success clears the backoff, so the next failure waits only
									// 10 seconds again.
									attempts = 0;
								} else if (result == SWITCH_APIERR || result == SWITCH_SERVERERR || result == SWITCH_LOCALERR
										|| result == SWITCH_DISCONNECT) {
									// 授权发生错误,停止socketPushTaskRunner
									LogUtil.debug("PushTaskRunner.stop result:" + result);
									break;
								} else if (result == GDID_INVALIDATE) {
									LogUtil.debug("PushTaskRunner GDID_INVALIDATE:" + result);
									// 重新获取GDID
									PushSystemMethod.getInstance(mSinaPushService.getApplicationContext()).refreshGdid();
									break;
								} else if (result == SWITCH_NETWORK) {
									try {
										// 启动Http Push恢复消息的接收
										if (mSinaPushService.getPushTaskManager() != null)
											mSinaPushService.getPushTaskManager().startHttpPushIfSocketIsNotWork(attempts);

										mIsSleeping = true;
										// Backoff is in seconds; interrupteRunner cuts it short,
										// and the finally still counts the attempt.
										Thread.sleep(retryWaitTime() * 1000);
									} catch (InterruptedException ex) {

									} finally {
										mIsSleeping = false;
										attempts++;
										LogUtil.debug("attempts ===" + attempts);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.debug("PushTaskRunner ex: " + LogUtil.parseException(e));
						mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), e.toString() + " " + e.getMessage());
					} finally {
						// However the loop ended, the flags and counter are cleared so isRunning
						// reports false and startSocketPush can start a fresh thread.
						mIsRunning = false;
						mIsSleeping = false;
						runner = null;
						attempts = 0;
						Looper.myLooper().quit();
					}
					Looper.loop();
				}
			});
			runner.setName("SocketPush-task");
			runner.start();
		}

		public void stopPush() {
			// Clearing the flag ends the loop after the current pass; the task's interrupt also
			// closes the socket and resets the state to connection.
			mIsRunning = false;
			if (runner != null) {
				runner.interrupt();
				if (mSocketPushTask != null) {
					mSocketPushTask.interrupt();
				}
			}
		}

		public void interrupteRunner() {
			if (runner != null) {
				runner.interrupt();
			}
		}

		boolean isRunning() {
			return mIsRunning;
		}

		boolean isSleeping() {
			return mIsSleeping;
		}

		private long getRetryAttempts() {
			return attempts;
		}

		/**
		 * Seconds by attempts: 0 to 2 gives 10, 3 to 6 gives 120, and 7 or more gives 600 and
		 * turns on client logging. For example, the fourth failure in a row sees attempts 3 and
		 * waits 2 minutes.
		 */
		private int retryWaitTime() {

			int waittime = 10;
			if (attempts > 6) {
				waittime = 10 * 60; // 10 分钟
				mPref.setClientLoggable(true); // 打开Mobile Client日志
			} else if (attempts > 2) {
				waittime = 2 * 60;
			}
			return waittime;
		}
	}

	public String getAuthServer() {
		return mAuthServer;
	}

	public void setAuthServer(String mAuthServer) {
		this.mAuthServer = mAuthServer;
	}

	public int getAuthPort() {
		return mAuthPort;
	}

	public void setAuthPort(int mAuthPort) {
		this.mAuthPort = mAuthPort;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String gateway) {
		this.mGateway = gateway;
	}

	public SocketManager getSocketMgr() {
		return mSocketMgr;
	}

	public void setSocketMgr(SocketManager mSocketMgr) {
		this.mSocketMgr = mSocketMgr;
	}

	public int getGatewayPort() {
		return mGatewayPort;
	}

	public void setGatewayPort(int mGatewayPort) {
		this.mGatewayPort = mGatewayPort;
	}

	public PushLogMgr getLogMgr() {
		return mLogMgr;
	}

	public HashMap<String, ClickFeedBackMessage> getClickFeedBackMessageHashMaps() {
		return clickFeedBackMessageHashMaps;
	}

	public IPushState getConnectionState() {
		return mConnectionState;
	}

	public IPushState getAuthState() {
		return mAuthState;
	}

	public IPushState getLoginState() {
		return mLoginState;
	}

	public IPushState getDataState() {
		return mDataState;
	}

	public PreferenceUtil getPrefUtil() {
		return mPref;
	}

	public SinaPushService getSinaPushService() {
		return mSinaPushService;
	}

}
