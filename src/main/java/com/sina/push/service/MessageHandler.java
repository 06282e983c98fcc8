/*
 * Delivers ServiceMsg objects from a queue to client apps over their Messengers, on one background
 * thread. insertMessage starts that thread when it is not running and enqueues the message.
 * handleMessages blocks on the queue and lets onHandle keep the messages the SDK processes itself.
 * It sends the rest to the Messenger registered for the message's app id in the connection
 * manager's client map. When no Messenger is registered, it starts the app's own receiving
 * service, or another service, by an action built from the app id, then re-queues the message
 * after a delay through RetryRunable, up to a retry limit.
 */
package com.sina.push.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sina.push.net.HttpManager;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**此类作为服务分发消息的类,PushService拥有此类对象*/
public class MessageHandler{
	/**
	 * Unbounded queue shared by insertMessage, the dispatch thread and RetryRunable; take() blocks
	 * the dispatch thread until a message arrives.
	 */
	private LinkedBlockingQueue<ServiceMsg> mMsgQueue = new LinkedBlockingQueue<ServiceMsg>();
	
	private SinaPushService mService = null;
	private volatile boolean mIsRunning=false;
	//消息监听线程
	private volatile Thread mThread = null;
	//自重复消息句柄
	private Handler mHandler  = new Handler();
	/**
	 * Delay before a message whose target was just started is re-queued; with MAX_RETRY_NUM this
	 * bounds the waiting for one message to about 20 retries.
	 */
	private final int RETRY_INTERVAL = 1000;//ms
	private final int MAX_RETRY_NUM = 20;

	/**
	 * The Handler field is created along with this object on the constructing thread, so retries
	 * are posted to that thread's Looper, not to the dispatch thread.
	 */
	public MessageHandler(SinaPushService service){
		this.mService = service;
	}
	public void startHandle(){
		mIsRunning=true;
		mThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					// Comparing with mThread lets an older loop exit once startHandle has replaced
					// it with a new thread.
					while(mIsRunning && mThread == Thread.currentThread()){
						handleMessages();
				    	Thread.sleep(500);
					}
				}catch(InterruptedException e){
					// 线程被中断，结束分发
				}
				catch(Exception e){
					e.printStackTrace();
					LogUtil.error("handleMessages ex:" + e.toString());
				}finally{
					// Only the thread still stored in mThread clears the flag, so a replaced
					// thread that ends late does not mark the newer one stopped.
					if(mThread == Thread.currentThread()){
						mIsRunning=false;
					}
				}
			}});
		mThread.setName("Dispatch-message");
		mThread.start();
	}
	public void stopHandle(){
		mIsRunning=false;
		mThread.interrupt();
	} 
	boolean isRunning(){
		return mIsRunning;
	}
	/**向消息队列添加一条消息**/
	void insertMessage(ServiceMsg sm){
		LogUtil.debug("--MessageHandler->insertMessage---");
		if(mMsgQueue!=null&&sm!=null){
			if(!isRunning()){
				startHandle();
			}
	    	mMsgQueue.add(sm);
		}
	}
	
	private void handleMessages(){
		LogUtil.debug("handleMessages...");
		// The client map is read once per call; the removals below act directly on this shared
		// map.
		Map<String,Messenger> clients = mService.getServiceConnMgr().mClients;
		if(null == mMsgQueue || null == clients){
			return;
		}
		// Each pass handles one message; the loop only ends when take() is interrupted.
		while(true){
			ServiceMsg sm;
			LogUtil.debug("--MessageHandler->handleMessages---");
			try {
				sm = mMsgQueue.take();
			} catch (InterruptedException e) {
				LogUtil.debug("mMsgQueue take interrupt : "+e.getMessage());
				return;
			}
			LogUtil.debug("dispatch msg server-appid="+mService.getServiceInfo().getAppId()+" client-appid=" + sm.getAppId() +"  mMsgQueue.size=" + mMsgQueue.size());
			// onHandle returns true when the SDK has consumed the message, and false when it must
			// go to the app.
			if (!onHandle(sm)) {
				String appid = sm.getAppId();
				Messenger messenger = clients.get(appid);
				if(messenger!=null){
					LogUtil.debug("appid="+appid+" 's messnger not null");
					Message msg = Message.obtain(null, sm.getType());
					msg.setData(sm.getParams());
					try {
						messenger.send(msg);
					} catch (RemoteException e) {
						LogUtil.error("dispatchMessage ERR! "+e.getMessage());
						// A failed send drops the client, so the next message for this app id
						// takes the boot path.
						clients.remove(appid);
					}
				}else{
					//如果messnger找不到，说明client没有启动，启动之
					if(mService.getServiceConnMgr().isMyAppId(appid)){
						//如果是我自己的应用，启动它
						LogUtil.debug("boot my app");
						// The retry check comes after the boot call, so the service is started
						// even on the last attempt; a message at retry count 19 is re-queued once
						// more, and at 20 its client entry is removed instead.
						if(bootApp("sina.push.action.msgreceive." + sm.getAppId()) && sm.getRetryCount()<MAX_RETRY_NUM){
							mHandler.postDelayed(new RetryRunable(sm), RETRY_INTERVAL);
						}else{
							clients.remove(appid);
						}
					}else{
						LogUtil.debug("boot other service");
						if(bootSlave("sina.push.action.service."+sm.getAppId()) && sm.getRetryCount()<MAX_RETRY_NUM){
							mHandler.postDelayed(new RetryRunable(sm), RETRY_INTERVAL);
						}else{
							clients.remove(appid);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 此方法在服务分发消息前做预处理，主要作用有：
	 * 1.处理服务交互消息（如获取gdid等）
	 * 2.判断当前消息是否由应用本身处理还是交给sdk处理，如果sdk要处理，执行sdk流程，否则把消息分发回应用
	 * return true:sdk handle  false： to apphandle
	 */
	private boolean onHandle(ServiceMsg sm) {
		// Stays false for GdidServiceMsg so the gdid reaches the app; push data goes to
		// PacketProcessManager only when it belongs to this service's app id and is not flagged
		// for app handling; any other type is consumed without dispatch.
		boolean result = false;
		LogUtil.debug("onHandle...");
		if(sm instanceof PushDataServiceMsg){
			//如果是推送消息
			PushDataServiceMsg pdsm = (PushDataServiceMsg)sm;
			boolean appHandler = pdsm.getPayload().isHandleByApp();
			boolean masterApp = mService.getServiceConnMgr().isMyAppId(pdsm.getAppId());
			if(!appHandler&&masterApp){
				LogUtil.debug("SDK handle msg...");
				//当它是我自己的消息且不由app处理时，交给PacketProcessManager统一处理
				PushDataPacket packet = pdsm.getPayload();
				mService.getPacketProcessManager().addPushEvent(packet);
				result = true;
			}else{
				result = false;
			}
		}else if(sm instanceof GdidServiceMsg){
			//gdid消息分发给应用
			LogUtil.debug("send gdid...");
			
		}else{
			//其他消息不分发给应用
			result = true;
		}
		return result;
	}
	private boolean bootSlave(String action){
		LogUtil.debug("boot slave action:" + action);
		Intent service = new Intent(action);
		PackageManager pm = mService.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentServices(service, 1);
		if(list.size()>0){
			LogUtil.debug("boot startService");
			mService.startService(service);
			return true;
		}else{
			//找不到服务，报注销
			LogUtil.debug("can't find slave service");
			// Only the other-service path reports an unregister; a missing own-app service just
			// makes the boot fail.
			reportUnRegister(action);
			return false;
		}
	}
	
	private boolean bootApp(String action){
		LogUtil.debug("boot app action:" + action);
		Intent msgRecvService = new Intent(action);
		PackageManager recvPM = mService.getPackageManager();
		List<ResolveInfo> recvList = recvPM.queryIntentServices(msgRecvService, 1);
		if(recvList.size()>0){
			LogUtil.debug("boot app msgrecv service");
			mService.startService(msgRecvService);
			return true;
		}else{
			LogUtil.debug("can't find app msg recv service");
			return false;
		}
	}
	
	/**
	 * 向服务器汇报服务被删除
	 */
	private void reportUnRegister(String action){
		try{
			//去掉前缀，得到appid
			String appId =  action.replace("sina.push.action.service.", "");
			Bundle bundle = new Bundle();
			bundle.putString("app_id", appId);
			bundle.putString("device_id", mService.getPreferenceUtil().getGdid());
			bundle.putString("device_serial", mService.getPreferenceUtil().getDevice_serial());
			bundle.putString("ua", mService.getPreferenceUtil().getClient_ua());
			HttpManager.post("http://push.example/2/push/unregister", bundle);
		}catch(Exception e){
			LogUtil.debug("reportUnRegister ex:" + e.toString());
		}
	}
	
	private class RetryRunable implements Runnable{
		private final ServiceMsg mServiceMsg;
		
		public RetryRunable(ServiceMsg sm){
			mServiceMsg = sm;
		}

		@Override
		public void run() {
			// Increments before re-queueing, which is what lets the MAX_RETRY_NUM check in
			// handleMessages end the retries.
			mServiceMsg.addRetryCount();
			mMsgQueue.add(mServiceMsg);
			LogUtil.debug("retry appid:" + mServiceMsg.getAppId()+" retrycount: "+mServiceMsg.getRetryCount());
		}
	}
}
