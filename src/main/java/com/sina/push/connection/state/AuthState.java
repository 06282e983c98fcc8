/*
 * Sends the authentication request on the task's current socket and turns the reply into a
 * state-machine result code. A well-formed reply yields the value of the task's dealAuthResult; an
 * I/O failure or an unexpected packet type yields SWITCH_NETWORK.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.message.AuthMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.io.IOException;

/**
 * 链接中：以 gdid 认证，取得 aid 和网关地址
 */
public class AuthState implements IPushState {

	private SocketPushTask mTask;

	public AuthState(SocketPushTask task) {
		mTask = task;
	}

	@Override
	public int request() {
		PreferenceUtil pref = mTask.getPrefUtil();
		SocketManager mgr = mTask.getSocketMgr();
		try {
			AuthMessage msg = new AuthMessage(pref.getGdid(), Integer.parseInt(pref.getAppId()), pref.getAid(),
					pref.getClient_ua());
			LogUtil.debug("send: " + msg);
			Packet packet = BinMessageParser.parse(mgr.sendMessageWithResponse(msg.getBinMessage()));
			// Any other packet type is treated like a broken connection and ends in the
			// IOException branch.
			if (!(packet instanceof AuthPacket)) {
				throw new IOException("not an AuthResult");
			}
			AuthPacket auth = (AuthPacket) packet;
			int result = mTask.dealAuthResult(auth);
			// 认证失败，或认证服务器关闭连接（登录时另连网关）
			if (result != 0 || auth.getClose() == 1) {
				mgr.shutDownConnection();
				// Clearing the socket makes LoginState open a fresh one to the gateway.
				mTask.setSocketMgr(null);
			}
			return result;
		} catch (IOException e) {
			LogUtil.error("AuthState err: " + e);
			mTask.getLogMgr().writeIOExLog(e, "auth");
			mTask.interrupt();
			return SocketPushTask.SWITCH_NETWORK;
		}
	}
}
