/*
 * Handles one incoming packet per request call once logged in. Heartbeat replies cancel the
 * timeout timer, push messages go to the service's onPush, and click results clear the pending
 * feedback entry with that message id. A disconnect packet is handed to disconnect, and any other
 * packet type is ignored while still returning 0.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 传输状态：读取网关下发的心跳结果、推送消息、点击反馈结果和断连消息
 */
public class DataState implements IPushState {

	private SocketPushTask mTask;

	public DataState(SocketPushTask task) {
		mTask = task;
	}

	@Override
	public int request() {
		try {
			// Blocks until the gateway sends a full message; a read error ends in SWITCH_NETWORK.
			Packet packet = BinMessageParser.parse(mTask.getSocketMgr().readBinMessage());
			if (packet instanceof HeartBeatPacket) {
				mTask.cancleHBTimeOutTimer();
			} else if (packet instanceof PushMsgPacket) {
				LogUtil.debug("receive: " + packet);
				mTask.getSinaPushService().onPush((PushMsgPacket) packet);
			} else if (packet instanceof ClickMsgPacket) {
				mTask.getClickFeedBackMessageHashMaps().remove(((ClickMsgPacket) packet).getMsgID());
			} else if (packet instanceof DisconnectPacket) {
				return disconnect((DisconnectPacket) packet);
			}
			return 0;
		} catch (IOException e) {
			LogUtil.error("DataState err: " + e);
			mTask.getLogMgr().writeIOExLog(e, "data");
			mTask.interrupt();
			return SocketPushTask.SWITCH_NETWORK;
		}
	}

	/**
	 * 服务器要求断开：等待 closeWait 秒后关闭，reconnectWait 秒后重连；不要求重连时停止
	 */
	private int disconnect(DisconnectPacket packet) {
		LogUtil.debug("receive Disconnect " + packet);
		mTask.getLogMgr().writeLog(String.valueOf(PushLogMgr.LOG_TYPE_CONN), "disconnect", packet.toString());
		try {
			// Seconds are converted to milliseconds as a long. For example, closeWait 5 and
			// reconnectWait 30 wait 5 s, interrupt, wait 30 s more and return 0 to reconnect.
			Thread.sleep(packet.getCloseWait() * 1000L);
			mTask.interrupt();
			if (packet.getReconnectWait() <= 0) {
				return SocketPushTask.SWITCH_DISCONNECT;
			}
			Thread.sleep(packet.getReconnectWait() * 1000L);
			return 0;
		} catch (InterruptedException e) {
			mTask.interrupt();
			return SocketPushTask.SWITCH_DISCONNECT;
		}
	}
}
