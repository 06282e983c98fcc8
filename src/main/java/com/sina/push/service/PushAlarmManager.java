/*
 * Schedules repeating wake-up alarms for the push service and turns their broadcasts into work:
 * heartbeats, log-level checks, log uploads, push-task liveness checks and HTTP polling. Each
 * alarm type maps to one cached PendingIntent whose action is a prefix plus the app id from
 * preferences, and AlarmReceiver matches the same actions to call the task manager, the log
 * manager or the service. The constructor registers the receiver first and then three alarms that
 * fire at once. registerAlarm, cancleAlarm and cancleAllAlarm keep the PendingIntent and interval
 * maps in step under one lock, and acquireLock with releaseLock share a counted partial wake lock.
 */
package com.sina.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sina.push.connection.HttpPushTask;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.util.HashMap;

/**
 * 此类作为sdk内alarm的统一管理类，目的在于让service休眠时也能保持定时器执行
 * 请确保此类只在service内使用
 */
public class PushAlarmManager {
	
	// 检测任务状态 预留
	public static final int ALARM_TYPE_CHECK_STATE = 0x01;
	// 长连接心跳
	public static final int ALARM_TYPE_HEARTBEAT = 0x02;
	//检测日志等级
	public static final int ALARM_TYPE_CHECK_LOGGABLE= 0x03;
	//上传日志
	public static final int ALARM_TYPE_UPLOAD_LOG= 0x04;
	//检测长连管理线程是否在运行
	public static final int ALARM_TYPE_PUSHTASK_ISRUNNING= 0x05;
	//检测socket断开时的http服务
	public static final int ALARM_TYPE_HTTPPUSHTASK= 0x06;
	
	
	private static final String PUSHTASK_ISRUNING_ACTION_PREFIX = "com.sina.pushtask.isruning.action.";
	
	//活跃间隔 6小时
	public static final long ACTVICE_INTERVAL = 1000 * 60 * 60 * 6L;
	//检测日志等级 1小时
	public static final long CHECK_LOGGABLE_INTERVAL = 1000 * 60 * 60L;
	//上传日志 12小时
	public static final long UPLOAD_LOG_INTERVAL = 1000 * 60 * 60 * 12L;
	//检测轮训线程是否存在  10分钟
	public static final long CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL = 1000 * 60 * 10L;
	
	/**
	 * Extra that tells a log-event broadcast whether it is a log-level check or a log upload,
	 * since both types share one action.
	 */
	public static final String KEY_LOG_EVENT="key.event.type";
	
	private static final String HEART_BEAT_ACTION_PREFIX = "com.sina.heartbeat.action.";
	private static final String CHECK_STATE_ACTION_PREFIX = "com.sina.check.state.action.";
	private static final String LOG_EVENT_HANDLE_ACTION_PREFIX = "com.sina.log.event.action.";
	private static final String HTTPPUSHTASK_ACTION_PREFIX = "com.sina.httppushtask.action.";
	
	private PreferenceUtil mPref = null;
	private PushLogMgr mLogMgr;
	private SinaPushService mPushService;
	private AlarmReceiver mAlarmReceiver;
	private AlarmManager mAlarmManager;
	
	/**
	 * Keyed by alarm type; this map is also the monitor that registerAlarm and both cancel methods
	 * lock on, guarding both maps.
	 */
	private HashMap<Integer, PendingIntent> mPendingIntents = new HashMap<Integer, PendingIntent>();
	/**
	 * Interval last registered for each type, read back by getIntervalByType.
	 */
	private HashMap<Integer, Long> alarmTypeIntervals = new HashMap<Integer, Long>();
	
	/**wakelock*/
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Static, so every instance shares the same count.
	 */
	private static volatile int mWakeLockCount = 0;
	/**
	 * The lock is acquired only when not already held, but every call increments the count; two
	 * acquires followed by one release keep it held, and the second release frees it.
	 */
	void acquireLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager)mPushService.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"PushService");
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		mWakeLockCount++;
	}

	void releaseLock() {
		mWakeLockCount--;
		// The isHeld check avoids releasing a lock that is not held when releases outnumber
		// acquires.
		if (mWakeLock != null && mWakeLock.isHeld() && mWakeLockCount <= 0) {
			mWakeLock.release();
		}
	}
	
	public PushAlarmManager(SinaPushService pushService) {
		mPushService = pushService;
		mPref = PreferenceUtil.getInstance(mPushService);
		mLogMgr = PushLogMgr.getInstance(mPushService);
		mAlarmManager = (AlarmManager) mPushService.getSystemService(Context.ALARM_SERVICE);
		
		// The receiver is registered before the alarms below, which start immediately and can
		// broadcast right away.
		registerAlarmReceiver();		
		//每小时检测一次日志等级
		registerAlarm(PushAlarmManager.ALARM_TYPE_CHECK_LOGGABLE, CHECK_LOGGABLE_INTERVAL,true);
		
		registerAlarm(PushAlarmManager.ALARM_TYPE_UPLOAD_LOG, UPLOAD_LOG_INTERVAL,true);
		
		registerAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING, CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL,true);
	}

	/**
	 * 注册我自己的push时钟会话广播接收器
	 */
	public void registerAlarmReceiver(){
		mAlarmReceiver = new AlarmReceiver();
		// 注册广播时钟接收器
		IntentFilter intentFilter = new IntentFilter();
		// Each action carries the app id, so a service's receiver matches only the alarms built
		// with the same app id.
		intentFilter.addAction(HEART_BEAT_ACTION_PREFIX+mPref.getAppId());
		intentFilter.addAction(LOG_EVENT_HANDLE_ACTION_PREFIX+mPref.getAppId());
		intentFilter.addAction(PUSHTASK_ISRUNING_ACTION_PREFIX+mPref.getAppId());
		intentFilter.addAction(HTTPPUSHTASK_ACTION_PREFIX+mPref.getAppId());
		mPushService.registerReceiver(mAlarmReceiver, intentFilter);
	}
	public void unRegisterAlarmReceiver(){
		if(mAlarmReceiver!=null){
			mPushService.unregisterReceiver(mAlarmReceiver);
		}
	}
	
	/**
	 * 注册alarm时钟
	 * 
	 * @param type		--时钟类型
	 * @param interval 	--时间间隔（毫秒）
	 * @param isNeedStartImmediatily --是否立即启动
	 */
	public void registerAlarm(int type, long interval,boolean isNeedStartImmediatily) {
		// The interval is stored before the intent is resolved, so registering an existing type
		// again updates its interval and reschedules its cached PendingIntent.
		synchronized (mPendingIntents) {
			//保存-此应用注册的type类型定时器时间
			alarmTypeIntervals.put(type, interval);
			// 先查找type对应的pi，没有则创建
			PendingIntent pi = mPendingIntents.get(type);
			if (pi == null) {
				Intent intent = null;
				switch (type) {
				case PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING:
					intent	= new Intent(PUSHTASK_ISRUNING_ACTION_PREFIX+mPref.getAppId());
					break;
				case PushAlarmManager.ALARM_TYPE_HEARTBEAT:
					intent = new Intent(HEART_BEAT_ACTION_PREFIX+mPref.getAppId());
					break;
				case PushAlarmManager.ALARM_TYPE_CHECK_STATE:
					intent = new Intent(CHECK_STATE_ACTION_PREFIX+mPref.getAppId());
					break;
				case PushAlarmManager.ALARM_TYPE_CHECK_LOGGABLE:
					intent	= new Intent(LOG_EVENT_HANDLE_ACTION_PREFIX+mPref.getAppId());
					intent.putExtra(KEY_LOG_EVENT, PushAlarmManager.ALARM_TYPE_CHECK_LOGGABLE);
					break;
				case PushAlarmManager.ALARM_TYPE_UPLOAD_LOG:
					intent	= new Intent(LOG_EVENT_HANDLE_ACTION_PREFIX+mPref.getAppId());
					intent.putExtra(KEY_LOG_EVENT, PushAlarmManager.ALARM_TYPE_UPLOAD_LOG);
					break;
				case PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK:
					intent	= new Intent(HTTPPUSHTASK_ACTION_PREFIX+mPref.getAppId());
					break;
				}
				if (intent == null) {
					return;
				}
				// The alarm type is the request code, which keeps CHECK_LOGGABLE and UPLOAD_LOG as
				// distinct PendingIntents even though their intents differ only by an extra, and
				// PendingIntent matching ignores extras.
				pi = PendingIntent.getBroadcast(mPushService, type, intent, 0);
				mPendingIntents.put(type, pi);
			}
			// Time since boot, matching ELAPSED_REALTIME_WAKEUP below, which also wakes the
			// device; for the one-hour log check an immediate start fires now and then every
			// 3,600,000 ms, otherwise the first alarm fires one interval from now.
			long curTime = SystemClock.elapsedRealtime();
			long startTime=curTime;
			if(!isNeedStartImmediatily)
				startTime+=interval;
			// setRepeating replaces any earlier alarm for the same PendingIntent, so registering a
			// type twice leaves a single schedule.
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					startTime , interval,
					pi);
		}
	}

	/**
	 * 取消所有pending的AlarmManager事件
	 */
	public void cancleAllAlarm() {
		synchronized (mPendingIntents) {
			// Cancels every cached PendingIntent, then empties both maps so a later registerAlarm
			// builds them again.
			for (PendingIntent pi : mPendingIntents.values()) {
				mAlarmManager.cancel(pi);
			}
			mPendingIntents.clear();
			alarmTypeIntervals.clear();
		}
	}

	/**
	 * 取消应该的AlarmManager事件
	 * 
	 * @param type
	 */
	public void cancleAlarm(int type) {
		synchronized (mPendingIntents) {
			if(alarmTypeIntervals.containsKey(type)){
				alarmTypeIntervals.remove(type);
			}
			LogUtil.debug("cancleAlarm type="+type);
			// A missing PendingIntent is only logged; the interval entry has already been removed
			// above.
			PendingIntent pi = mPendingIntents.get(type);
			if (pi != null) {
				LogUtil.debug("cancleAlarm get PendingIntent");
				mPendingIntents.remove(type);
				mAlarmManager.cancel(pi);
			}else{
				LogUtil.debug("cancleAlarm not get PendingIntent");
			}
		}
	}
	/**
	 * 获得某个type的时间间隔
	 * @param type
	 * @return
	 */
	public long getIntervalByType(int type){
		// Returns 0 for a type that was never registered or has been cancelled.
		long interval = 0l;
		if(alarmTypeIntervals!=null){
			if(alarmTypeIntervals.containsKey(type)){
				interval = alarmTypeIntervals.get(type);
			}
		}
		return interval;
	}

	/**
	 * 广播时钟会话接收器
	 */
	private class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent == null) {
					return;
				}
				String action = intent.getAction();
				// Actions are rebuilt from the current app id on each broadcast and compared by
				// string equality.
				if ((CHECK_STATE_ACTION_PREFIX+mPref.getAppId()).equals(action)) {
					//检查状态的alarm,预留
				} else if ((HEART_BEAT_ACTION_PREFIX+mPref.getAppId()).equals(action)) {
					if(mPushService.getPushTaskManager()!=null){
						mPushService.getPushTaskManager().sendHeartBeat();
					}
				}else if((LOG_EVENT_HANDLE_ACTION_PREFIX+mPref.getAppId()).equals(action)){
					//定时器唤醒的日志处理
					int logEventType = intent.getIntExtra(KEY_LOG_EVENT,0);
					// A missing extra reads as 0, which matches no case and is ignored.
					switch (logEventType) {
					case PushAlarmManager.ALARM_TYPE_CHECK_LOGGABLE:
						mLogMgr.checkLoggable();
						break;
					case PushAlarmManager.ALARM_TYPE_UPLOAD_LOG:
						mLogMgr.uploadLog();
						break;
					default:
						break;
					}
				}else if((PUSHTASK_ISRUNING_ACTION_PREFIX+mPref.getAppId()).equals(action)){
					mPushService.checkPushTaskIsRunning();
				}else if((HTTPPUSHTASK_ACTION_PREFIX+mPref.getAppId()).equals(action)){
					//启动http轮训
					if(mPushService.getPushTaskManager()!=null){
						mPushService.getPushTaskManager().startHttpPush(HttpPushTask.TYPE_TIMER_LOOP);
					}
				}
				LogUtil.debug("AlarmReceiver onReceive , action: " + intent.getAction());
			} catch (Exception e) {
				LogUtil.error("AlarmReceiver onReceive err:" + e.toString()+"action: " + intent.getAction());
			}
		}
	}
}
