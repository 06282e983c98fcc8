/*
 * Wraps the push SDK's client-side calls around one shared preference store: saving app identity
 * and login values, asking the server for a device id (gdid), and starting or stopping the push
 * service by intents sent to the configured service action. Network calls run on AsyncTasks that
 * POST a Bundle and parse the reply; the results either go to a RequestListener or are written
 * back into the preferences. appStart() either starts the service at once or first fetches a gdid
 * with retries. Notification click feedback relies on rebuildNotifyActionIntent marking an intent
 * that sendClickFeedBack later reads and clears.
 */
package com.sina.push;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.model.ClickFeedBean;
import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.ErrMsg;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * 与Push相关的主要方法类
 * 
 */
@SuppressLint("NewApi")
public class PushSystemMethod {
	/**
	 * Process-wide singleton; the Context given on the first getInstance call is kept for its
	 * whole life, and later contexts are ignored.
	 */
	private static PushSystemMethod instance = null;
	/**
	 * Every setting and id written or read by this class goes through this store, so the tasks and
	 * the receiver all see the same values.
	 */
	private PreferenceUtil mPref;
	private Context mContext;

	private PushSystemMethod(Context context) {
		mContext = context;
		mPref = PreferenceUtil.getInstance(mContext);
		NetworkState.check(mContext);
	}

	public static synchronized PushSystemMethod getInstance(Context context) {
		if (instance == null) {
			instance = new PushSystemMethod(context);
		}
		return instance;
	}

	/**
	 * 初始化推送配置。
	 * 
	 * @param appId
	 *            客户端的AppId
	 * @param appPackageName
	 *            客户端的包名
	 * @param client_ua
	 *            人应用的ua
	 * @param serviceAction
	 *            消息接收服务的action
	 * @param msgRecvAction
	 *            外部接收消息的action
	 * @param wm
	 *            客户端的wm信息
	 * @param from
	 *            应用的from信息
	 */
	public void initialize(String appId, String appPackageName, String client_ua, String serviceAction,
			String msgRecvAction, String wm, String from) {
		// The device language comes from the context here rather than from the caller.
		mPref.initialize(appId, appPackageName, SinaPushUtil.getLangue(mContext), client_ua, serviceAction,
				msgRecvAction, wm, from);
		LogUtil.initTag(String.valueOf(appId));
	}

	public void setGsid(String gsid) {
		mPref.put("key.gsid", gsid);
	}

	public void setUid(String uid) {
		// A non-numeric uid throws NumberFormatException before anything is stored.
		mPref.putLong("key.uid", Long.parseLong(uid));
	}

	public void setC(String c) {
		mPref.put("key.weibo.c", c);
	}

	public void setS(String s) {
		mPref.put("key.weibo.s", s);
	}

	/**
	 * 获取网络流量控制策略
	 * 
	 * @param app_id
	 * @param uid
	 * @param wm
	 * @param from
	 * @param listener
	 */
	public void getConnType(String app_id, String uid, String wm, String from, RequestListener listener) {
		Bundle data = new Bundle();
		data.putString("app_id", app_id);
		data.putString("uid", uid);
		data.putString("wm", wm);
		data.putString("from", from);
		RequestTask task = new RequestTask(listener);
		// The reply reaches the listener on the main thread through RequestTask.onPostExecute.
		task.execute("https://api.weibo.cn/2/push/conn_type", data);
	}

	/**
	 * 手动注册并获取GDID
	 * 
	 * @param listener
	 */
	private void register(final RequestListener listener) {
		Bundle data = new Bundle();
		data.putString("app_id", mPref.getAppId());
		data.putString("device_serial", mPref.getDevice_serial());
		// device_key is sent with the same serial value as device_serial.
		data.putString("device_key", mPref.getDevice_serial());
		data.putString("can_push", mPref.getCanPushFlag());
		data.putString("lang", mPref.getLang());
		data.putString("ua", mPref.getClient_ua());
		RequestTask task = new RequestTask(new RequestListener() {
			@Override
			public void onPreExecute() {
				if (listener != null) {
					listener.onPreExecute();
				}
			}

			@Override
			public void onSuccess(String data) {
				// The gdid is saved before the caller's listener runs, so the caller can already
				// read it through getGdid().
				mPref.setGdid(data);
				if (listener != null) {
					listener.onSuccess(data);
				}
			}

			@Override
			public void onError(String errCode, String errMsg) {
				if (listener != null) {
					listener.onError(errCode, errMsg);
				}
			}
		});
		task.execute("https://api.weibo.cn/2/push/register", data);
	}

	/**
	 * 解除绑定GDID和DEVICE_KEY
	 * 
	 * @param appId
	 */
	private void unRegister(String appId) {
		Bundle data = new Bundle();
		data.putString("app_id", appId);
		data.putString("device_id", mPref.getGdid());
		data.putString("device_serial", mPref.getDevice_serial());
		data.putString("ua", mPref.getClient_ua());
		// With a null listener no result or error is reported, and an ErrMsg is not logged either.
		RequestTask task = new RequestTask(null);
		task.execute("https://api.weibo.cn/2/push/unregister", data);
	}

	/**
	 * 设置终端是否允许PUSH.
	 * 
	 * @param flag
	 *            取值范围为0不允许，1允许
	 */
	public void setCanPushFlag(int flag) {

		LogUtil.debug("setCanPushFlag:" + flag);
		if (!(flag == 0 || flag == 1)) {
			throw new IllegalArgumentException("flag must be 0 or 1");
		}
		mPref.setCanPushFlag(String.valueOf(flag));
		// Only 0 has a side effect: it also stops the service, while 1 just stores the flag and
		// leaves the service as it is.
		if (flag == 0) {
			setPushServiceEnabled(false);
		}
	}

	/**
	 * 是否允许消息接收服务
	 * 
	 * @param flag
	 */
	public void setPushServiceEnabled(boolean flag) {
		LogUtil.debug("setPushServiceEnabled:" + flag);
		mPref.setPushServiceEnabled(flag);
		// Enabling only saves the flag; only disabling sends a stop command to the service.
		if (!flag) {
			Intent stopCmd = new Intent(mPref.getServiceAction());
			stopCmd.putExtra("key.command", SinaPushService.COMMAND_STOP);
			mContext.startService(stopCmd);
		}
	}

	/**
	 * 重新启动Service
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String restartAction = "com.sina.restart.action." + mPref.getAppId();
			LogUtil.debug("mReceiver -> onReceive : " + restartAction);
			// The restart action is built from the app id, so each app only reacts to its own
			// broadcast.
			if (restartAction.equals(action)) {
				LogUtil.debug("onReceive restartAction:" + restartAction);
				setPushServiceEnabled(true);
				appStart();
			}
			// The receiver removes itself after the first broadcast it gets, so each
			// reStartService call handles one restart.
			mContext.unregisterReceiver(mReceiver);
		}
	};

	public synchronized void reStartService(String gsid, String uid) {
		// The receiver is registered before the service is stopped, so a restart broadcast sent
		// after the stop is not missed; the new gsid and uid are stored before appStart runs.
		mContext.registerReceiver(mReceiver, new IntentFilter("com.sina.restart.action."
				+ mPref.getAppId()));
		setPushServiceEnabled(false);
		if (!TextUtils.isEmpty(gsid)) {
			setGsid(gsid);
		}
		if (!TextUtils.isEmpty(uid)) {
			setUid(uid);
		}

	}

	/**
	 * 获取gdid
	 * 
	 * @return
	 */
	public String getGdid() {
		return mPref.getGdid();
	}

	/**
	 * 获取deviceSerial
	 * 
	 * @return
	 */
	public String getDeviceSerial() {
		return mPref.getDevice_serial();
	}

	/**
	 * 应用启动时,进行的操作.不做uid和gsid设置.
	 */
	public void appStart() {
		// Marks the receive service as initialised before either branch runs.
		PushMsgRecvService.gIsInit = true;
		if (mPref.isGdidExist()) {
			LogUtil.debug("appStart GdidExist startService");
			Intent it = new Intent(mPref.getServiceAction());
			mContext.startService(it);
		} else {
			LogUtil.debug("appStart RequestGdidTask excute");
			RequestGdidTask task = new RequestGdidTask();
			task.execute();
		}
	}

	/**
	 * 删除本地的gdid. 并重新获取GDID.
	 */
	public void refreshGdid() {
		// Clearing the stored value first means that any non-empty gdid returned differs from it,
		// so onPostExecute saves it and notifies the service.
		mPref.setGdid("");
		RequestGdidTask task = new RequestGdidTask();
		task.execute();
	}

	/**
	 * 后台自动获取Gdid
	 * 
	 * 
	 */
	class RequestGdidTask extends AsyncTask<Object, Integer, Object> {
		private int mRetryTimes;
		private Bundle mData = new Bundle();
		private String mUrl = "https://api.weibo.cn/2/push/register";
		private final int MAX_RETRY_TIMES = 10;
		private final long INTERVAL = 10000;
		private final long MAX_INTERVAL = 600000;

		public RequestGdidTask() {
			mData.putString("app_id", mPref.getAppId());
			mData.putString("device_serial", mPref.getDevice_serial());
			mData.putString("mac", mPref.getDevice_Mac());
			// A fresh random UUID is sent with each task instance.
			mData.putString("txt", UUID.randomUUID().toString());
			mData.putString("device_key", mPref.getDevice_serial());
			mData.putString("can_push", mPref.getCanPushFlag());
			mData.putString("lang", mPref.getLang());
			mData.putString("ua", mPref.getClient_ua());
		}

		@Override
		protected void onPostExecute(Object result) {
			LogUtil.error("RequestGdidTask -> onPostExecute");
			if (result != null && result instanceof com.sina.push.response.Result) {
				String gdid = ((com.sina.push.response.Result) result).getData();
				// The service is only told about a new gdid when it differs from the stored one;
				// an unchanged id causes no restart command.
				if (!mPref.getGdid().equals(gdid)) {
					mPref.setGdid(gdid);
					Intent it = new Intent(mPref.getServiceAction());
					it.putExtra("key.command", SinaPushService.COMMAND_NEW_GDID);
					it.putExtra("key.gdid", gdid);
					mContext.startService(it);
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			LogUtil.error("RequestGdidTask -> onPostExecute");
			try {
				while (mRetryTimes < MAX_RETRY_TIMES) {
					try {
						// Up to 10 POSTs; any failure (network, API error or parse error) counts
						// as one retry.
						String retStr = HttpManager.post(mUrl, mData);
						ResponseDataParser.checkResponse(retStr);
						return ResponseDataParser.parseResult(retStr);
					} catch (Exception e) {
						mRetryTimes++;
						if (mRetryTimes >= MAX_RETRY_TIMES) {
							// After the tenth failure the exception goes to the outer catch and
							// the task returns null, so nothing is stored.
							throw e;
						}
						PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_IO_EX),
								e.toString(), e.getMessage());
						LogUtil.error("get gdid err", e);
						// An interrupt during this sleep also leaves through the outer catch and
						// ends the retries.
						Thread.sleep(getSleepTime());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		private long getSleepTime() {
			// mRetryTimes has already been incremented, so the waits are 20 s, 40 s, 80 s, 160 s,
			// 320 s, then 640 s capped to 600 s for every later retry.
			long interval = (long) (INTERVAL * Math.pow(2, mRetryTimes));
			if (interval > MAX_INTERVAL) {
				interval = MAX_INTERVAL;
			}
			return interval;
		}
	}

	/*
	 * 点击通知触发消息反馈 消息id
	 */
	public void sendClickFeedBack(Intent intent) {
		try {
			// Exceptions are caught and printed, so a missing extras bundle or a failed broadcast
			// never reaches the caller.
			if (openFromMPSNotification(intent)) { // 如果通过通知打开应用 发送消息反馈
				String msgId = intent.getExtras().getString(
						"key.notification.data.from.sina.mps." + mPref.getAppId());
				// 设置标识
				intent.putExtra("key.notification.from.sina.mps." + PreferenceUtil.getInstance(mContext).getAppId(), false);
				LogUtil.debug("ClickFeedBack msgid = " + msgId);
				ClickFeedBean clickFeedBean = new ClickFeedBean();
				clickFeedBean.setMsgId(msgId);
				Intent clickIntent = new Intent("com.sina.notification.click.action." + mPref.getAppId());
				// The extra key is the prefix joined to the app id with no separator; the receiver
				// of this broadcast has to use the same key.
				clickIntent.putExtra("key.notification.click.packet" + mPref.getAppId(), clickFeedBean);
				mContext.sendBroadcast(clickIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 判断是否为点击通知触发
	private boolean openFromMPSNotification(Intent intent) {
		return intent.getBooleanExtra("key.notification.from.sina.mps." + mPref.getAppId(), false);
	}

	/**
	 * Mutates and returns the same intent, setting the marker and message id that
	 * sendClickFeedBack later reads.
	 */
	public Intent rebuildNotifyActionIntent(Intent intent, String msgId) {
		/*------添加 点击反馈 部分----*/
		intent.putExtra("key.notification.from.sina.mps." + PreferenceUtil.getInstance(mContext).getAppId(), true);
		intent.putExtra("key.notification.data.from.sina.mps." + PreferenceUtil.getInstance(mContext).getAppId(),
				msgId);
		return intent;
	}

	/**
	 * 请求任务
	 * 
	 * 
	 */
	@SuppressLint("NewApi")
	private class RequestTask extends AsyncTask<Object, Integer, Object> {

		public static final String IO_ERR = "-1";
		public static final String IO_ERRMSG = "io err";
		private RequestListener mListener;

		public RequestTask(RequestListener listener) {
			mListener = listener;
		}

		/**
		 * Runs on the main thread before doInBackground, so listeners can show progress.
		 */
		protected void onPreExecute() {
			if (mListener != null) {
				mListener.onPreExecute();
			}
			super.onPreExecute();
		}

		protected void onPostExecute(Object result) {
			if (mListener != null) {
				if (result != null) {
					if (result instanceof com.sina.push.response.Result) {
						mListener.onSuccess(((com.sina.push.response.Result) result).getData());
					} else if (result instanceof ErrMsg) {
						ErrMsg msg = (ErrMsg) result;
						mListener.onError(msg.getErrno(), msg.getErrmsg());
						PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR),
								msg.getErrno(), msg.getErrmsg());
					}
				} else {
					// 发生IOException
					mListener.onError(IO_ERR, IO_ERRMSG);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// params must be the URL first and the request Bundle second, as getConnType, register
			// and unRegister pass them.
			String url = String.valueOf(params[0]);
			Bundle bundle = (Bundle) params[1];
			try {
				String ret = HttpManager.post(url, bundle);
				ResponseDataParser.checkResponse(ret);
				return ResponseDataParser.parseResult(ret);
			} catch (IOException e) {
				try {
					// The last path segment of the URL, such as "register", tags the IO log entry;
					// failures while logging are ignored.
					PushLogMgr.getInstance(mContext).writeIOExLog(e, url.substring(url.lastIndexOf("/") + 1));
					LogUtil.error("RequestTask ioex:" + e.toString());
				} catch (Exception ee) {
				}
			} catch (PushApiException e) {
				e.printStackTrace();
				// API errors return the parsed ErrMsg so that onPostExecute can forward its errno
				// and message.
				return e.getErrMessage();
			} catch (PushParseException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
