/*
 * Hosts the push connection for an app. onCreate builds the preference, log, connection, message,
 * event, alarm and task managers, then registers click and connectivity receivers. onStartCommand
 * either stops, queues a new gdid, or starts the socket channel when its switch is on, followed by
 * an HTTP check-in. The volatile mStopped flag is set by stopPush and cleared before starting;
 * while it is set, getPushAlarmManager and getPushTaskManager return null, so late callbacks from
 * the socket states start nothing. onPush stores and parses received packets and queues the result
 * with insertMessage.
 */
package com.sina.push.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.sina.push.connection.HttpPushTask;
import com.sina.push.connection.PushTaskManager;
import com.sina.push.connection.SwitchTagManager;
import com.sina.push.event.PushEventManager;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.model.ClickFeedBean;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.PushDataParser;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushDB;

import org.json.JSONException;

/**
 * 推送服务：长连接和HTTP轮询通道、消息分发、定时器和日志。应用以配置的 serviceAction 启动它，
 * 命令在 "key.command"：1 停止，2 新的 gdid（"key.gdid"），无命令时启动推送。
 */
public class SinaPushService extends Service {

	/** 服务状态，按 ordinal 序列化，共用服务的各应用须一致 */
	public enum ServiceState {
		MASTER, SLAVE
	}

	public static final int COMMAND_STOP = 1;
	public static final int COMMAND_NEW_GDID = 2;
	/**
	 * Click broadcasts use this prefix plus the app id, so a service only receives clicks for its
	 * own app id.
	 */
	private static final String CLICK_ACTION_PREFIX = "com.sina.notification.click.action.";
	private static final String CLICK_PACKET_KEY = "key.notification.click.packet";
	private static final String RESTART_ACTION_PREFIX = "com.sina.restart.action.";

	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	private PushAlarmManager mAlarmMgr;
	private PushTaskManager mTaskMgr;
	private ServiceConnMgr mConnMgr;
	private MessageHandler mMsgHandler;
	private PushEventManager mEventMgr;
	private PushServiceInfo mServiceInfo;
	private PushServiceInfo mMasterInfo;
	/** 停止后（关闭推送或销毁）迟到的应答不再开启通道和定时器 */
	private volatile boolean mStopped;

	@Override
	public void onCreate() {
		super.onCreate();
		mPref = PreferenceUtil.getInstance(this);
		mLogMgr = PushLogMgr.getInstance(this);
		mServiceInfo = new PushServiceInfo();
		mServiceInfo.setAppId(mPref.getAppId());
		mServiceInfo.setAppPackageName(getPackageName());
		mServiceInfo.setAction(mPref.getServiceAction());
		mServiceInfo.setCreateTime(System.currentTimeMillis());
		// Needs mServiceInfo, so it must follow the info setup; the service begins as MASTER with
		// no master info.
		resetDetectMaster();
		mConnMgr = new ServiceConnMgr(this);
		mMsgHandler = new MessageHandler(this);
		mEventMgr = new PushEventManager(this);
		mAlarmMgr = new PushAlarmManager(this);
		mTaskMgr = new PushTaskManager(this);
		// Receivers are registered only after every manager exists, because their callbacks use
		// mTaskMgr and mLogMgr.
		registerReceiver(mClickReceiver, new IntentFilter(CLICK_ACTION_PREFIX + mPref.getAppId()));
		registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_START), mPref.getAppId());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart passes a null intent, which counts as command 0 and restarts push.
		int command = intent == null ? 0 : intent.getIntExtra("key.command", 0);
		LogUtil.debug("SinaPushService command:" + command);
		if (command == COMMAND_STOP) {
			stopPush();
			// PushSystemMethod.reStartService 等待此广播
			sendBroadcast(new Intent(RESTART_ACTION_PREFIX + mPref.getAppId()));
			stopSelf();
			return START_NOT_STICKY;
		}
		// There is no return here: after the new gdid is queued, the normal start path below still
		// runs.
		if (command == COMMAND_NEW_GDID) {
			GdidServiceMsg msg = new GdidServiceMsg();
			msg.setAppId(mPref.getAppId());
			msg.setGdid(intent.getStringExtra(GdidServiceMsg.KEY_GDID));
			insertMessage(msg);
		}
		if (!mPref.isPushOpen()) {
			// 用户已关闭推送（can_push 0）：不开任何通道
			stopPush();
			stopSelf();
			return START_NOT_STICKY;
		}
		// Cleared before tasks start, so the getters hand out the managers again.
		mStopped = false;
		if (SwitchTagManager.getInstance(mPref).isSocketConnectionOpen()) {
			mTaskMgr.startSocketPush();
		}
		mTaskMgr.startHttpPush(HttpPushTask.TYPE_MPS_FIRST_CHECK_IN);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mConnMgr.getMessenger().getBinder();
	}

	@Override
	public void onDestroy() {
		// Runs first so that any reply still in flight sees mStopped and starts no alarm or task.
		stopPush();
		mAlarmMgr.unRegisterAlarmReceiver();
		unregisterReceiver(mClickReceiver);
		unregisterReceiver(mNetworkReceiver);
		if (mMsgHandler.isRunning()) {
			mMsgHandler.stopHandle();
		}
		mConnMgr.disconnectAll();
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_STOP), mPref.getAppId());
		super.onDestroy();
	}

	private void stopPush() {
		mStopped = true;
		mTaskMgr.stopSocketPush();
		mAlarmMgr.cancleAllAlarm();
	}

	/**
	 * 收到推送：同一消息只处理一次，保存后解析并交给消息分发
	 */
	public synchronized void onPush(PushMsgPacket packet) {
		SinaPushDB db = SinaPushDB.getInstance(this);
		// Duplicates are dropped by message id, and the method is synchronized so two deliveries
		// of one id cannot both pass this check.
		if (db.isMsgExist(packet.getMsgID())) {
			LogUtil.debug("onPush msg exists: " + packet.getMsgID());
			return;
		}
		// Stored before parsing, so a message whose data fails to parse is still recorded and a
		// redelivery is skipped.
		db.insertPushDataWithLimit(packet);
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_RECV_PUSH), packet.getMsgID());
		try {
			PushDataPacket data = PushDataParser.parser(packet.getMsgID(), packet.getMsgData());
			PushDataServiceMsg msg = new PushDataServiceMsg();
			// The client message takes its app id from the parsed data, not from this service's
			// preferences.
			msg.setAppId(String.valueOf(data.getAppID()));
			msg.setPayload(data);
			insertMessage(msg);
		} catch (JSONException e) {
			LogUtil.error("onPush parse err", e);
		}
	}

	/**
	 * 长连接通道打开而线程已退出时重新启动（定时器每10分钟检测）
	 */
	public void checkPushTaskIsRunning() {
		if (SwitchTagManager.getInstance(mPref).isSocketConnectionOpen() && !mTaskMgr.isSocketPushTaskRunnerRunning()) {
			mTaskMgr.startSocketPush();
		}
	}

	public void insertMessage(ServiceMsg sm) {
		mMsgHandler.insertMessage(sm);
	}

	/**
	 * 重新检测主服务：没有可绑定的其他应用的主服务时，本服务即主服务
	 */
	public void resetDetectMaster() {
		mMasterInfo = null;
		mServiceInfo.setState(ServiceState.MASTER);
	}

	public PreferenceUtil getPreferenceUtil() {
		return mPref;
	}

	public PushLogMgr getPushLogMgr() {
		return mLogMgr;
	}

	public PushAlarmManager getPushAlarmManager() {
		// Null once stopped, so callers such as LoginState must check before use.
		return mStopped ? null : mAlarmMgr;
	}

	public PushTaskManager getPushTaskManager() {
		return mStopped ? null : mTaskMgr;
	}

	public ServiceConnMgr getServiceConnMgr() {
		return mConnMgr;
	}

	public PushServiceInfo getServiceInfo() {
		return mServiceInfo;
	}

	public PushServiceInfo getMasterServiceInfo() {
		return mMasterInfo;
	}

	public PushEventManager getPushEventManager() {
		return mEventMgr;
	}

	/** 消息呈现与 PushEventManager 是同一个 */
	public PushEventManager getPacketProcessManager() {
		return mEventMgr;
	}

	/** 通知点击反馈：经长连接发给服务器 */
	private BroadcastReceiver mClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra key also ends in the app id; a missing bean or one under a different key
			// is ignored.
			ClickFeedBean bean = (ClickFeedBean) intent.getSerializableExtra(CLICK_PACKET_KEY + mPref.getAppId());
			if (bean != null) {
				mTaskMgr.sendClickFeedBack(new ClickFeedBackMessage(bean.getMsgId(), mPref.getAid(), Integer
						.parseInt(mPref.getAppId())));
			}
		}
	};

	/** 网络切换：推送未停止时立即重连长连接，并以HTTP取一次消息 */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the sticky connectivity broadcast delivered at registration, so only real
			// changes trigger a reconnect.
			if (isInitialStickyBroadcast()) {
				return;
			}
			NetworkState.check(context);
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_CHANGE), NetworkState.netStatus.name());
			// Nothing is done while stopped or while the status is UNKNOW.
			if (!mStopped && NetworkState.netStatus != NetworkState.NetStatus.UNKNOW) {
				mTaskMgr.interrupteSocketRunner();
				mTaskMgr.startHttpPush(HttpPushTask.TYPE_NETWORK_SWITCH);
			}
		}
	};
}
