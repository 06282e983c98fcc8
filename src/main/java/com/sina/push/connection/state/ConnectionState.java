/*
 * First step of the socket chain: opens a socket to the configured entry server, sends the connect
 * request and reads one reply. On success it records the authentication server address, switches
 * the socket over to that server when the entry server closes, and moves the task to AuthState. A
 * non-zero result gives SWITCH_SERVERERR and an I/O failure gives SWITCH_NETWORK.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.message.ConnectMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushConfig;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 未链接：连接接入服务器，取得认证服务器地址
 */
public class ConnectionState implements IPushState {

	private SocketPushTask mTask;

	public ConnectionState(SocketPushTask task) {
		mTask = task;
	}

	@Override
	public int request() {
		PreferenceUtil pref = mTask.getPrefUtil();
		try {
			SocketManager mgr = new SocketManager(PushConfig.EntryServerHost, PushConfig.EntryServerPort);
			// Stored before the exchange, so the task holds the socket even if sending fails.
			mTask.setSocketMgr(mgr);
			ConnectMessage msg = new ConnectMessage(pref.getGdid(), Integer.parseInt(pref.getAppId()));
			LogUtil.debug("send: " + msg);
			Packet packet = BinMessageParser.parse(mgr.sendMessageWithResponse(msg.getBinMessage()));
			if (!(packet instanceof ConnectPacket)) {
				throw new IOException("not a ConnectResult");
			}
			ConnectPacket result = (ConnectPacket) packet;
			mTask.getLogMgr().writeLog(String.valueOf(PushLogMgr.LOG_TYPE_CONN), "connect", String.valueOf(result.getResult()));
			if (result.getResult() != 0) {
				mTask.interrupt();
				return SocketPushTask.SWITCH_SERVERERR;
			}
			mTask.setAuthServer(result.getServerIp());
			mTask.setAuthPort(result.getServerPort());
			// 接入服务器关闭本连接时，另连认证服务器
			if (result.getClose() == 1) {
				mgr.shutDownConnection();
				// AuthState sends its request on this replacement socket.
				mTask.setSocketMgr(new SocketManager(result.getServerIp(), result.getServerPort()));
			}
			mTask.setState(mTask.getAuthState());
			return 0;
		} catch (IOException e) {
			LogUtil.error("ConnectionState err: " + e);
			mTask.getLogMgr().writeIOExLog(e, "connect");
			mTask.interrupt();
			return SocketPushTask.SWITCH_NETWORK;
		}
	}
}
