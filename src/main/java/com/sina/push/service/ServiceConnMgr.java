/*
 * Relays messages between this push service and other apps' push services over Android Messengers.
 * When master service info is present, doBindMaster binds to the master and, once connected, sends
 * a register message carrying this app id and a reply Messenger. masterMessenger and mIsBound are
 * set only at that point and cleared on unbind, failure or disconnection. Registrations that
 * arrive here are kept in mClients by app id, so disconnect and disconnectAll can later tell those
 * clients to unbind. Incoming push data and action keys go to the owning SinaPushService.
 */
package com.sina.push.service;

import android.annotation.SuppressLint;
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

import com.sina.push.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServiceConnMgr {

	public final static int MSG_TYPE_REGISTER_CLIENT = 1;
	public final static int MSG_TYPE_UNREGISTER_CLIENT = 2;
	public final static int MSG_TYPE_ON_PUSH_DATA = 3;
	public final static int MSG_TYPE_UNBIND_MASTER = 6;
	public final static int MSG_TYPE_ACTIONS = 7;
	public final static int MSG_TYPE_STOPSELF = 8;
	public final static int MSG_TYPE_GET_GDID = 9;
	/**
	 * Reply Messengers of registered clients keyed by app id; registering the same app id again
	 * replaces the earlier Messenger.
	 */
	Map<String, Messenger> mClients = new HashMap<String, Messenger>();

	private Messenger masterMessenger = null;
	private boolean mIsBound;
	private final SinaPushService mService;
	/**
	 * Handed out through getMessenger and sent as replyTo on register; the no-argument Handler
	 * uses the constructing thread's Looper, so this object must be built on a thread that has
	 * one.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	public ServiceConnMgr(SinaPushService service) {
		this.mService = service;
	}

	public Messenger getMessenger() {
		return mMessenger;
	}

	@SuppressLint("HandlerLeak")
	protected class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_REGISTER_CLIENT:
				ServiceMsg sm = new SimpleServiceMsg();
				// Only the app id and type are read back from the bundle.
				sm.parserFromBundle(msg.getData());
				String appId = sm.getAppId();
				mClients.put(appId, msg.replyTo);
				LogUtil.info("REGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId()
						+ " client-appid=" + appId + " client-size=" + mClients.size());
				break;
			case MSG_TYPE_UNREGISTER_CLIENT:
				sm = new SimpleServiceMsg();
				sm.parserFromBundle(msg.getData());
				mClients.remove(sm.getAppId());
				LogUtil.info("UNREGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId()
						+ " client-appid=" + sm.getAppId() + " client-size=" + mClients.size());
				break;
			case MSG_TYPE_ON_PUSH_DATA:
				try{
					sm = new PushDataServiceMsg();
					Bundle b = msg.getData();
					// Set before parsing so that parcelable values in the bundle can be
					// unmarshalled with this service's classes; any failure while parsing or
					// inserting is only logged.
					b.setClassLoader(mService.getClassLoader());
					sm.parserFromBundle(b);
					LogUtil.info("ON_PUSH_DATA my-appid=" + mService.getServiceInfo().getAppId()
							+ " from appid=" + sm.getAppId());
					mService.insertMessage(sm);
				}catch(Exception e){
					LogUtil.error(e.getMessage());
				}
				break;
			case MSG_TYPE_UNBIND_MASTER:
				LogUtil.info("UNBIND_MASTER my-appid=" + mService.getServiceInfo().getAppId());
				// The master asked its clients to leave: unregister and unbind first, then reset
				// master detection.
				doUnbindMaster();
				mService.resetDetectMaster();
				break;
			case MSG_TYPE_ACTIONS:
				try {
					// The action key travels in msg.obj, not in the bundle; a non-String value
					// fails the cast and is only printed.
					String key = (String) msg.obj;
					mService.getPushEventManager().handleEvent(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_TYPE_STOPSELF:
				mService.stopSelf();
			default:
				super.handleMessage(msg);
			}
		}
	}

	protected void doBindMaster() {
		// With no master info nothing is bound; BIND_AUTO_CREATE starts the master if needed, and
		// mIsBound stays false until onServiceConnected registers successfully.
		if (mService.getMasterServiceInfo() != null) {
			String action = mService.getMasterServiceInfo().getAction();
			LogUtil.debug("bind master action:" + action + " slave action:" + mService.getServiceInfo().getAction());
			mService.bindService(new Intent(action), mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	public boolean isMyAppId(String appId) {
		return mService.getServiceInfo().getAppId().equals(appId);
	}

	protected void doUnbindMaster() {
		// Asks the master to drop this app id before unbinding; a failed send is logged and the
		// unbind still happens.
		if (mIsBound) {
			if (masterMessenger != null) {
				try {
					ServiceMsg sm = new SimpleServiceMsg();
					sm.setAppId(mService.getServiceInfo().getAppId());
					sm.setType(MSG_TYPE_UNREGISTER_CLIENT);
					Message msg = Message.obtain(null, sm.getType());
					msg.setData(sm.getParams());
					masterMessenger.send(msg);
				} catch (RemoteException e) {
					LogUtil.error("ServiceConnMgr doUnbindMaster err! "
							+ e.getMessage());
				}
			}
			mService.unbindService(mConnection);
			mIsBound = false;
			masterMessenger = null;
		}
	}

	/**
	 * 通知其他客户端与MasterService断开联接
	 */
	protected void disconnect() {
		final Set<String> keys = mClients.keySet();
		for (final String key : keys) {
			// Skips this service's own entry, unlike disconnectAll, which messages every entry.
			if (!isMyAppId(key)) {
				Messenger msgr = mClients.get(key);
				Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);
				try {
					msgr.send(msg);
				} catch (RemoteException e) {
					LogUtil.error("ServiceConnMgr disconnect err! "
							+ e.getMessage());
				}
			}
		}
	}

	protected void disconnectAll() {
		final Set<String> keys = mClients.keySet();
		for (final String key : keys) {
			LogUtil.verbose("disconnectAll key:" + key);
			Messenger msgr = mClients.get(key);
			Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);
			try {
				msgr.send(msg);
				LogUtil.verbose("disconnectAll msgr.send");
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr disconnect err! "
						+ e.getMessage());
			}
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// The reply Messenger lets the master call back into IncomingHandler; if the send
				// fails, the binding is undone and master detection is reset.
				masterMessenger = new Messenger(service);
				ServiceMsg sm = new SimpleServiceMsg();
				sm.setAppId(mService.getServiceInfo().getAppId());
				sm.setType(MSG_TYPE_REGISTER_CLIENT);
				Message msg = Message.obtain(null, sm.getType());
				msg.replyTo = mMessenger;
				msg.setData(sm.getParams());
				masterMessenger.send(msg);
				mIsBound = true;
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr connect err! " + e.getMessage());
				mService.unbindService(this);
				mIsBound = false;
				masterMessenger = null;
				mService.resetDetectMaster();
			}

		}

		// Called when the connection to the master is lost; the binding is dropped and master
		// detection is reset.
		public void onServiceDisconnected(ComponentName className) {
			LogUtil.error("ServiceConnMgr Disconnection className:"
					+ className);
			mService.unbindService(this);
			mIsBound = false;
			masterMessenger = null;
			mService.resetDetectMaster();

		}
	};
}
