/*
 * Runs on the app side as a client of the push service: on creation it binds to the configured
 * service action and, once connected, registers its own Messenger so the push service can reply.
 * Replies arrive on IncomingHandler, which unpacks push data or a gdid from the Bundle and hands
 * it as an event to the listener of the single static receiver. An unbind-master message makes it
 * unbind and stop itself. Starting and stopping reception through that receiver simply starts or
 * stops this service.
 */
package com.sina.push;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sina.push.response.GdidEvent;
import com.sina.push.response.PacketEvent;
import com.sina.push.service.GdidServiceMsg;
import com.sina.push.service.PushDataServiceMsg;
import com.sina.push.service.ServiceConnMgr;
import com.sina.push.service.ServiceMsg;
import com.sina.push.service.SimpleServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

/**
 * 应用侧的消息接收服务（action 为 msgRecvAction）：绑定推送服务并注册为它的客户端，
 * 收到由应用处理的推送消息和 gdid 后，以 PacketEvent/GdidEvent 交给 {@link #getReceiver(Context)} 的监听器。
 */
public class PushMsgRecvService extends Service {

	/** 应用是否已调用 appStart */
	public static boolean gIsInit = false;

	/**
	 * Shared by getReceiver and dispatch; events are dropped while it or its listener is null.
	 */
	private static MsgReceiver sReceiver;

	private PreferenceUtil mPref;
	private Messenger mService;
	private boolean mBound;
	/**
	 * Passed as replyTo on every outgoing message, so the push service's answers come back to
	 * IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * 应用的接收器：registerListener 后 startReceive
	 */
	public static synchronized Receiver getReceiver(Context context) {
		if (sReceiver == null) {
			// Keeps the application context rather than the caller's, because the receiver
			// outlives any single Activity or Service.
			sReceiver = new MsgReceiver(context.getApplicationContext());
		}
		return sReceiver;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPref = PreferenceUtil.getInstance(this);
		// mBound records whether binding started; unbind only calls unbindService while it is
		// true.
		mBound = bindService(new Intent(mPref.getServiceAction()), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Must run before unbind, because send returns without sending once mService has been
		// cleared.
		send(ServiceConnMgr.MSG_TYPE_UNREGISTER_CLIENT);
		unbind();
		super.onDestroy();
	}

	private void unbind() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
	}

	private void send(int type) {
		// Nothing is queued while disconnected, so a message sent before onServiceConnected is
		// lost.
		if (mService == null) {
			return;
		}
		ServiceMsg sm = new SimpleServiceMsg();
		sm.setAppId(mPref.getAppId());
		sm.setType(type);
		Message msg = Message.obtain(null, type);
		msg.replyTo = mMessenger;
		msg.setData(sm.getParams());
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			LogUtil.error("PushMsgRecvService send err: " + e.getMessage());
		}
	}

	private static void dispatch(IEvent<?> event) {
		if (sReceiver != null && sReceiver.mListener != null) {
			sReceiver.mListener.onReceiveEvent(event);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			send(ServiceConnMgr.MSG_TYPE_REGISTER_CLIENT);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// Lets the Bundle rebuild payload classes that belong to this app.
			data.setClassLoader(getClassLoader());
			switch (msg.what) {
			case ServiceConnMgr.MSG_TYPE_ON_PUSH_DATA:
				dispatch(new PacketEvent(new PushDataServiceMsg().parserFromBundle(data).getPayload()));
				break;
			case ServiceConnMgr.MSG_TYPE_GET_GDID:
				GdidServiceMsg gdid = new GdidServiceMsg();
				gdid.parserFromBundle(data);
				dispatch(new GdidEvent(gdid.getGdid()));
				break;
			case ServiceConnMgr.MSG_TYPE_UNBIND_MASTER:
				// 推送服务停止
				unbind();
				stopSelf();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/** 启动/停止接收即启动/停止本服务 */
	private static class MsgReceiver extends Receiver {
		private Context mContext;

		MsgReceiver(Context context) {
			mContext = context;
		}

		@Override
		public void startReceive() {
			mContext.startService(new Intent(PreferenceUtil.getInstance(mContext).getMsgRecvAction()));
		}

		@Override
		public void stopReceive() {
			mContext.stopService(new Intent(PreferenceUtil.getInstance(mContext).getMsgRecvAction()));
		}
	}
}
