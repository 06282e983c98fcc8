/*
 * Turns a binary push message into a typed response packet. parse reads the message type and body,
 * creates the matching Packet subclass and passes it with the body to one deal method, which fills
 * it field by field at fixed or computed offsets. Strings in the body are length-prefixed:
 * getFlagLength reads how many length bytes a field has, getDataLength reads the length from those
 * bytes, and getStringData copies that many bytes after them. Fixed-width numbers are read through
 * getIntData. No state is kept between calls, and a body shorter than its layout expects fails
 * with an array index exception.
 */
package com.sina.push.parser;

import com.sina.push.response.AuthPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.socket.BinMessage;
import com.sina.push.utils.SinaPushUtil;

/**
 * Bin消息包解析器.
 * 
 */
public class BinMessageParser {

	// 消息类型
	/** 连接结果 */
	private static final int MSGTYPE_CONNECTRESULT = 0x0B;
	/** 认证结果 */
	private static final int MSGTYPE_AUTHRESULT = 0x0D;
	/** 登录结果 */
	private static final int MSGTYPE_LOGINRESULT = 0x0F;
	/** 心跳结果 */
	private static final int MSGTYPE_HEARTBEATRESULT = 0x11;
	/** 推送消息 */
	private static final int MSGTYPE_PUSHMSG = 0x13;
	/** 断连消息 */
	private static final int MSGTYPE_DISCONNECTMSG = 0x14;
	/** 点击反馈结果 */
	private static final int MSGTYPE_CLICKRESULT = 0x17;
	
	
	/** 标识字节掩码 */
	private static final char FLAG_MASK = 0xC0;
	
	/**
	 * 将bin字节数组解析为数据包
	 * 
	 * @param msg
	 *            bin消息
	 * @return 返回包，未知类型时为null
	 */
	public static Packet parse(BinMessage msg) {		
		// packet stays null for any type without a case, such as 0x12, so callers must check for
		// null before using the result.
		Packet packet = null;
		int msgType = msg.getMsgType();
		byte[] body = msg.getBody();
		
		// 按消息类型分类解析,存入对应的Packet子类
		switch (msgType) {
		case MSGTYPE_CONNECTRESULT:
				packet = new ConnectPacket();
				dealConnectPacket((ConnectPacket) packet, body);
			break;
		case MSGTYPE_AUTHRESULT:
				packet = new AuthPacket();
				dealAuthPacket((AuthPacket) packet, body);
			break;
		case MSGTYPE_LOGINRESULT:
				packet = new LoginPacket();
				dealLoginPacket((LoginPacket) packet, body);

			break;
		case MSGTYPE_HEARTBEATRESULT:
				packet = new HeartBeatPacket();
				dealHeartBeatPacket((HeartBeatPacket) packet, body);

			break;
		case MSGTYPE_PUSHMSG:
			
				packet = new PushMsgPacket();
				dealMsgPacket((PushMsgPacket) packet, body);
			
			break;
		case MSGTYPE_DISCONNECTMSG:

				packet = new DisconnectPacket();
				dealDisPacket((DisconnectPacket) packet, body);
			
			break;
			
		case MSGTYPE_CLICKRESULT:
				packet = new ClickMsgPacket();
				dealClickPacket((ClickMsgPacket)packet, body);
			break;
		default:
			break;
		}

		return packet;
	}

	/**
	 * 处理点击反馈包数据
	 */
	private static void dealClickPacket(ClickMsgPacket packet, byte[] body) {

		// 包类型
		packet.setPacketType("ClickResult");
		
		// msgID
		int flagLength = getFlagLength(body, 0);
		// A string's bytes start right after its length prefix, so the msgID text begins at offset
		// flagLength, not at 1.
		int dataLength = getDataLength(body, 0, flagLength);
		String msgId = getStringData(body, flagLength, dataLength);
		packet.setMsgID(msgId);
		
		// result
		byte result = body[body.length-1];
		// The result is taken from the last byte of the body, not from an offset computed after
		// the msgID.
		packet.setResult(result);
	}
	
	/**
	 * 处理断开连接信息
	 */
	private static void dealDisPacket(DisconnectPacket packet, byte[] body) {

		// 包类型
		packet.setPacketType("Disconnect");
		
		// 断连原因
		int reason = getIntData(body, 0, 1);
		// Body layout: byte 0 is the reason, bytes 1–2 the close wait and bytes 3–4 the reconnect
		// wait, so at least five bytes are read.
		packet.setReason(reason);

		// 关闭等待时间
		int close_wait = getIntData(body, 1, 2);
		packet.setCloseWait(close_wait);

		// 重连等待时间
		int reconnect_wait = getIntData(body, 3, 2);
		packet.setReconnectWait(reconnect_wait);
	}

	/**
	 * 处理推送消息数据
	 */
	private static void dealMsgPacket(PushMsgPacket packet, byte[] body) {

		// 包类型
		packet.setPacketType("PushMsg");
		
		// msgID
		int msgIdFlagLength = getFlagLength(body, 0);
		int msgIdDataLength = getDataLength(body, 0, msgIdFlagLength);
		String msgId = getStringData(body, msgIdFlagLength, msgIdDataLength);
		packet.setMsgID(msgId);

		// msgData
		int flagLength = getFlagLength(body, msgIdFlagLength + msgIdDataLength);
		// msgData's own length prefix begins where msgID ends. For example, a one-byte prefix 0x03
		// and a 3-byte ID put it at offset 4.
		int dataLength = getDataLength(body, msgIdFlagLength + msgIdDataLength,
				flagLength);
		String msgData = getStringData(body, msgIdFlagLength + msgIdDataLength + flagLength,
				dataLength);
		packet.setMsgData(msgData);

		// 反馈码
		byte feedBack = body[body.length - 1];
		// The feedback code is read from the final byte of the body rather than from an offset
		// after msgData.
		packet.setFeedBack(feedBack);

	}

	/**
	 * 处理心跳数据
	 */
	private static void dealHeartBeatPacket(HeartBeatPacket packet, byte[] body) {
		packet.setPacketType("HeartBeat");

		// The heartbeat time is the first two bytes of the body.
		int time = getIntData(body, 0, 2);
		packet.setHeartBeatTime(time);
	}

	/**
	 * 处理登陆信息
	 */
	private static void dealLoginPacket(LoginPacket packet, byte[] body) {
		// 包类型

		packet.setPacketType("LoginResult");
		// 登录结果码
		packet.setResult(body[0]);
	}

	/**
	 * 处理认证数据
	 */
	private static void dealAuthPacket(AuthPacket packet, byte[] body) {
		// 包类型
		packet.setPacketType("AuthResult");
		// 认证结果
		packet.setResult(body[0]);
		// aid
		int flagLength = getFlagLength(body, 1);
		// The layout after the result byte at 0 is: aid with its prefix starting at 1, a close
		// byte, the gateway IP with its prefix, then a 2-byte port. Each later offset adds the
		// sizes of the fields before it.
		int dataLength = getDataLength(body, 1, flagLength);
		String aid = getStringData(body, flagLength + 1, dataLength);
		packet.setAid(aid);
		// 关闭标志
		packet.setClose(body[flagLength + 1 + dataLength]);
		// gatewayIp
		int ipFlagLength = getFlagLength(body, flagLength + 2 + dataLength);
		// The IP prefix starts one byte past the aid so that the close flag is skipped. With a
		// 1-byte aid prefix and a 5-byte aid, close sits at 7 and the IP prefix at 8.
		int ipDataLength = getDataLength(body, flagLength + 2 + dataLength, ipFlagLength);
		String gatewayIp = getStringData(body, flagLength + 2 + dataLength + ipFlagLength,
				ipDataLength);
		packet.setGatewayIp(gatewayIp);
		// gatewayPort
		int gatewayPort = getIntData(body, flagLength + 2 + dataLength
				+ ipFlagLength + ipDataLength, 2);
		packet.setGatewayPort(gatewayPort);

	}

	/**
	 * 处理连接结果
	 */
	private static void dealConnectPacket(ConnectPacket packet, byte[] body) {
		packet.setPacketType("ConnectResult");
		// 连接结果码
		packet.setResult(body[0]);

		// 是否需要认证
		packet.setNeedAuth(body[1]);

		// 关闭标志
		packet.setClose(body[2]);

		// 网关ip
		int flagLength = getFlagLength(body, 3);
		// Bytes 0–2 are the result, need-auth and close flags. The server IP's length prefix
		// starts at 3, and the 2-byte port follows the IP string.
		int dataLength = getDataLength(body, 3, flagLength);
		String serverIp = getStringData(body, flagLength + 3, dataLength);
		packet.setServerIp(serverIp);

		// port
		int serverPort = getIntData(body, flagLength + 3 + dataLength, 2);
		packet.setServerPort(serverPort);

	}

	/**
	 * 根据标识偏移、长度动态获取字符串值.
	 * 
	 * @param body
	 *            字节数组
	 * @param off
	 *            偏移量
	 * @param dataLength
	 *            实际数据长度
	 * @return String 返回的字符串值
	 */
	private static String getStringData(byte[] body, int off, int dataLength) {
		byte[] temp = new byte[dataLength];
		for (int i = 0; i < dataLength; i++) {
			temp[i] = body[off + i];
		}
		// new String(byte[]) decodes with the platform default charset.
		return new String(temp);
	}

	/**
	 * 根据偏移取定长的整型数据.
	 * 
	 * @param off
	 *            字节数组偏移
	 * @param dataLength
	 *            需要取的字节长度
	 * @return int 整型结果
	 */
	private static int getIntData(byte[] body, int off, int dataLength) {

		byte[] databyte = new byte[dataLength];
		// System.arraycopy throws IndexOutOfBoundsException if off + dataLength runs past the end
		// of body.
		System.arraycopy(body, off, databyte, 0, dataLength);

		return SinaPushUtil.byte2Int(databyte);
	}

	/**
	 * @param body
	 * @param off
	 *            长度字节的开始位置
	 * @return 长度字节数
	 */
	private static int getFlagLength(byte[] body, int off) {
		int flagLength = 0;

		byte flag = body[off];
		// The top two bits of the prefix byte (mask 0xC0) count the extra length bytes. For
		// example, 0x45 gives 0x40 >> 6 = 1, so after the +1 below the prefix is 2 bytes long; the
		// result is always between 1 and 4.
		flagLength = ((flag & 0xFF) & FLAG_MASK) >> 6 & 0x03;
                
		// 长度字节数
		flagLength += 1;
		
		return flagLength;
	}

	/**
	 * @param body
	 * @param off
	 *            长度字节的开始位置
	 * @param flagLength
	 *            长度字节数
	 * @return 数据长度
	 */
	private static int getDataLength(byte[] body, int off, int flagLength) {
		
		int datalength = 0;

		for (int i = 0; i < flagLength; i++) {
			if (i == 0) {
				// The first prefix byte contributes only its low six bits, because its top two
				// bits hold the prefix size.
				datalength = body[off] & 0x3F;
			} else {
				datalength = datalength << 8;
				// Each further byte is appended below the previous value. Prefix 0x45 0x10 gives
				// (0x05 << 8) | 0x10 = 1296, while a single byte 0x05 gives 5, so a one-byte
				// prefix covers lengths up to 63.
				datalength = datalength | (body[off + i] & 0xFF);
			}
		}

		return datalength;
	}
}
