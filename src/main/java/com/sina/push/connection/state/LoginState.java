/*
 * Logs into the gateway with the stored aid, app id, uid, gsid and the c and s values. A zero
 * result moves the task to DataState and registers the local heartbeat alarm. A non-zero result
 * gives SWITCH_APIERR, and an I/O failure or an unexpected packet gives SWITCH_NETWORK.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.message.LoginMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushConfig;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 已认证：登录网关，成功后进入传输状态并启动心跳
 */
public class LoginState implements IPushState {

	private SocketPushTask mTask;

	public LoginState(SocketPushTask task) {
		mTask = task;
	}

	@Override
	public int request() {
		PreferenceUtil pref = mTask.getPrefUtil();
		try {
			SocketManager mgr = mTask.getSocketMgr();
			// Null when AuthState dropped its socket, so a new socket goes to the gateway address;
			// otherwise the authentication socket is reused.
			if (mgr == null) {
				mgr = new SocketManager(mTask.getGateway(), mTask.getGatewayPort());
				mTask.setSocketMgr(mgr);
			}
			LoginMessage msg = new LoginMessage(pref.getAid(), Integer.parseInt(pref.getAppId()), pref.getUid(),
					pref.getGsid(), pref.getC(), pref.getS());
			LogUtil.debug("send: " + msg);
			Packet packet = BinMessageParser.parse(mgr.sendMessageWithResponse(msg.getBinMessage()));
			if (!(packet instanceof LoginPacket)) {
				throw new IOException("not a LoginResult");
			}
			int result = ((LoginPacket) packet).getResult();
			mTask.getLogMgr().writeLog(String.valueOf(PushLogMgr.LOG_TYPE_CONN), "login", String.valueOf(result));
			if (result != 0) {
				mTask.interrupt();
				return SocketPushTask.SWITCH_APIERR;
			}
			mTask.setState(mTask.getDataState());
			// getPushAlarmManager returns null after the service stopped push, so a late login
			// success starts no heartbeat.
			if (mTask.getSinaPushService().getPushAlarmManager() != null) {
				mTask.getSinaPushService().getPushAlarmManager()
						.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, PushConfig.LocalHeartBeatInterval, false);
			}
			return 0;
		} catch (IOException e) {
			LogUtil.error("LoginState err: " + e);
			mTask.getLogMgr().writeIOExLog(e, "login");
			mTask.interrupt();
			return SocketPushTask.SWITCH_NETWORK;
		}
	}
}
