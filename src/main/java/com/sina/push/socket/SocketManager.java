/*
 * Opens a TCP link, runs a version handshake, then sends and reads length-prefixed BinMessage
 * frames on it. The handshake sends a plain version message; the server's reply picks the
 * encryption mode. For RSA mode it sends a further frame holding an RSA key and the client answers
 * with a fresh RC4 key encrypted under it; for RC4 mode the key goes unencrypted. Once mStatus
 * records RSA or RC4, every send encrypts and every read decrypts the body in place, leaving
 * prefix and header plain. Each request/response is guarded by a timer that closes the socket
 * after ten seconds. The static flag and serial are shared by all instances and reset per
 * connection.
 */
package com.sina.push.socket;

import com.sina.push.message.C2SRC4KeyMessage;
import com.sina.push.message.VersionMessage;
import com.sina.push.net.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Socket接收发送管理器。
 */
public final class SocketManager {
	/**Socket连接超时时间*/
	private static final int SOCKET_CONN_TIMEOUT = 5 * 1000;
	/**没有加密的握手*/
	private static final int HANDSHAKE_PLAIN = 1;
	/**RC4加密的握手*/
	private static final int HANDSHAKE_ENCRYPTION_RC4 = 3;
	/**RSA加密的握手*/
	private static final int HANDSHAKE_ENCRYPTION_RSA = 2;
	/**握手失败*/
	private static final int HANDSHAKE_FAILED = 0;
	/** 接收超时时间*/
	private static final long TIMEOUT_DELAY = 10 * 1000;

	/** 消息flag*/
	public static int flag = 0;
	/** 消息serial序号*/
	public static int serial = 0;
	/**长度字段首字节的高2位掩码*/
	private static final char FLAG_MASK = 0xC0;

	/**Socket*/
	private Socket mSocket = null;
	/**Socket的输出流*/
	private OutputStream mSocketOut = null;
	/**Socket的输入流*/
	private DataInputStream mSocketIn = null;
	/**Socket的握手状态*/
	private int mStatus = HANDSHAKE_PLAIN;
	/**RC4加密用的原始Key*/
	private byte[] mRC4KeyRaw;

	public SocketManager(String host, int port) throws UnknownHostException, IOException {
		// Fails fast with no network, before any socket is created.
		if (NetworkState.netStatus == NetworkState.NetStatus.UNKNOW) {
			throw new IOException("NoSignalException");
		}
		//每条Socket链接都重置serial
		serial = 0;
		flag = 0;
		mSocket = new Socket();
		try {
			// Reads block without limit; timeOutTimer bounds request/response waits by closing the
			// socket instead.
			mSocket.setSoTimeout(0);
			mSocket.connect(new InetSocketAddress(host, port), SOCKET_CONN_TIMEOUT);
			mSocketOut = mSocket.getOutputStream();
			mSocketIn = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
			handshake();
		} catch (IOException e) {
			// Any failure in connecting, opening streams or the handshake closes the socket before
			// rethrowing.
			shutDownConnection();
			throw e;
		}
	}

	/**
	 * 发送消息，同步返回BinMessage。
	 * @param msg 二进制消息
	 * @return BinMessage 响应消息对象
	 */
	public BinMessage sendMessageWithResponse(BinMessage msg) throws IOException {
		// A null or empty result means sendMessageWithResp swallowed an IOException or nothing was
		// read.
		byte[] raw = sendMessageWithResp(msg);
		if (raw != null && raw.length > 0) {
			SinaPushUtil.printByte2HexString("c2l_link response", raw);
			return handleMessage(raw);
		} else {
			throw new IOException("sendMessageWithResponse raw is null");
		}

	}

	/**
	 * 发送消息并获取返回字节数组。
	 * @param msg 二进制消息
	 * @return 同步返回的字节数组
	 */
	public byte[] sendMessageWithResp(BinMessage msg) {
		// Started before sending so that a stalled write or read is ended when the timer closes
		// the socket.
		Timer timer = timeOutTimer();
		byte[] data = null;
		try {
			sendMessageOnly(msg);
			data = getResponseData();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			cancelTimer(timer);
		}
		return data;
	}

	/**
	 * 发送消息（纯发送，不接受返回）。
	 * @param msg 二进制消息
	 */
	public void sendMessageOnly(BinMessage msg) throws IOException {
		LogUtil.verbose("head.type=" + msg.getMsgType() + " head.size=" + msg.getSize());
		SinaPushUtil.printByte2HexString("sendBinMessage pre encrypt", msg.getAllData());
		// Encrypts only after the handshake has set an encrypted status, so handshake messages,
		// including the RC4 key, go out plain. This changes msg itself.
		if (HANDSHAKE_ENCRYPTION_RSA == mStatus || mStatus == HANDSHAKE_ENCRYPTION_RC4) {
			encryptData(msg);
			SinaPushUtil.printByte2HexString("sendBinMessage after encrypt", msg.getAllData());
		}
		byte[] data = msg.getAllData();
		if (data != null && data.length > 0) {
			mSocketOut.write(data);
			mSocketOut.flush();
		}
	}
	
	/**
	 * 读取消息，同步读取socketStream
	 * @return 读到的二进制消息
	 * @throws IOException 读取失败或数据为空时抛出
	 */
	public BinMessage readBinMessage() throws IOException {
		// getResponseData returns a frame or throws, so raw is never null here.
		byte[] raw = getResponseData();
		if (raw.length >0) {
			SinaPushUtil.printByte2HexString("readBinMessage", raw);
			return handleMessage(raw);
		} else {
			throw new IOException("readBinMessage raw is null");
		}
	}

	/**
	 * 关闭Socket连接。
	 */
	public synchronized void shutDownConnection() {
		if (mSocket != null) {
			try {
				// Shutting down a half can throw, for example on an unconnected socket; the catch
				// then just closes and clears the field. Synchronized because the timer thread can
				// call this too.
				mSocket.shutdownInput();
				mSocket.shutdownOutput();
				mSocket.close();
				mSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					mSocket.close();
				} catch (IOException ce) {
				}
				mSocket = null;
			}
		}
	}

	/**
	 * 获取Socket响应数据。
	 * @return 响应数据
	 */
	private byte[] getResponseData() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] head = new byte[4];
		int c;
		// Reads one byte first because its top two bits tell how many prefix bytes follow.
		c = mSocketIn.read(head, 0, 1);
		if (-1 == c) {
			throw new IOException("getResponseData reach end");
		}
		c = getSizeLength(head[0]);
		// Example: first byte 0x41 gives width 2, so one more byte is read here.
		mSocketIn.readFully(head, 1, c - 1);

		baos.write(head, 0, c);
		int sizeLength = getSizeLength(head[0]);
		int dataLength = getDataLength(head, 0, sizeLength);
		// Bytes still to read: prefix plus payload minus prefix already read; for 0x41 0x2C that
		// is 2 + 300 - 2 = 300. readFully throws if the stream ends sooner.
		int last = sizeLength + dataLength - c;
		byte[] buffer = new byte[last];
		mSocketIn.readFully(buffer);
		baos.write(buffer, 0, last);
		baos.flush();
		return baos.toByteArray();
	}

	/**
	 * 发送Version消息。
	 * @return Version消息响应
	 */
	private byte[] sendVersion() throws IOException {
		VersionMessage versionMsg = new VersionMessage();
		LogUtil.debug("sendVersion :" + versionMsg);
		// Sent while mStatus is still plain, so it is never encrypted.
		return sendMessageWithResp(versionMsg.getBinMessage());
	}

	/**
	 * 发送RC4密匙。<p>
	 * 生成RC4 8字节密匙，收到RSA密匙时用其加密，发送给服务器。<br>
	 * 此后的数据传送都需要用RC4密匙加密。 <p>
	 * @param rsaKeyN RSA目标密匙的N值
	 * @param rsaKeyE RSA目标密匙的E值
	 * @return 发送信息是否成功
	 */
	private boolean sendRC4Key(byte[] rsaKeyN, byte[] rsaKeyE) throws IOException {
		boolean ret = false;
		// Also sets up CipherHelper's static RC4 state that encryptData and decryptData use
		// afterwards.
		mRC4KeyRaw = CipherHelper.generateRC4Key();
		byte[] rc4Key = mRC4KeyRaw;
		if (rsaKeyN != null && rsaKeyE != null) {
			PublicKey rsaKey = CipherHelper.generateRsaPublicKey(rsaKeyN, rsaKeyE);
			// With RSA key parts, the RC4 key is sent RSA-encrypted; with either part null it is
			// sent raw.
			rc4Key = CipherHelper.rsaEncrypt(mRC4KeyRaw, rsaKey);
			SinaPushUtil.printByte2HexString("rc4key", rc4Key);
		}

		C2SRC4KeyMessage msg = new C2SRC4KeyMessage(rc4Key);
		BinMessage rc4KeyMsg = msg.getBinMessage();

		byte[] all = rc4KeyMsg.getAllData();
		SinaPushUtil.printByte2HexString("all", all);
		byte[] resp = sendMessageWithResp(rc4KeyMsg);
		if (resp == null) {
			LogUtil.info("send rc4key Err!");
		} else {
			// Any non-null reply counts as success; resp[0] is the first prefix byte of that
			// reply.
			LogUtil.info("send rc4key OK! " + resp[0]);
			ret = true;
		}

		return ret;
	}

	/**
	 * 通过合法的消息分析得到消息对象
	 * @param data 合法的（包含消息体长度信息）消息的整个字节流
	 * @return 消息对象
	 */
	private BinMessage handleMessage(byte[] data) {
		BinMessage msg = null;
		if (data != null && data.length > 0) {
			int sizeLength = getSizeLength(data[0]);
			int dataLength = getDataLength(data, 0, sizeLength);
			msg = new BinMessage(data, sizeLength, dataLength);
			// Decrypts the body in place before the caller sees it, once the handshake chose
			// encryption.
			if (mStatus == HANDSHAKE_ENCRYPTION_RSA || mStatus == HANDSHAKE_ENCRYPTION_RC4) {
				decryptData(msg);
				SinaPushUtil.printByte2HexString("decrytData", msg.getAllData());
			}
		}
		return msg;
	}

	/**
	 * 通过合法的消息分析得到消息对象,并且处理握手类消息
	 * @param rawData 合法的（包含消息体长度信息）消息的整个字节流
	 */
	private void handshakeResponseData(byte[] rawData) throws IOException {
		BinMessage msg = null;
		// Like handleMessage but never decrypts, since it runs while the link is still plain.
		int sizeLength = getSizeLength(rawData[0]);
		int dataLength = getDataLength(rawData, 0, sizeLength);
		msg = new BinMessage(rawData, sizeLength, dataLength);
		handleBinMessage(msg);
	}

	/**
	 * 将2个字节合并成一个
	 * 
	 */
	private static byte uniteBytes(byte src0, byte src1) {
		// Each byte is read as one hexadecimal digit character and the two are joined as high and
		// low nibble, e.g. '3' and 'A' give 0x3A; Byte.decode throws for non-hex input.
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0}));
		_b0 <<= 4;
		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }));
		byte ret = (byte) (_b0 ^ _b1);
		return ret;
	}

	/**
	 * 处理来自服务器的握手消息。
	 * @param message 响应消息
	 */
	private void handleBinMessage(BinMessage message) throws IOException {
		int type = message.getMsgType();
		LogUtil.debug("通知协议版本 MsgType = " + type);
		switch (type) {
			// Type 1 means the server rejected the protocol version; the check at the end then
			// throws.
			case 1:
				LogUtil.debug("通知协议不兼容 ");
				mStatus = HANDSHAKE_FAILED;
				break;
			case 2:
				byte[] body = message.getBody();
				// Body layout: 4-byte version, one byte encryption mode, one byte compression
				// mode; any other length leaves the status unchanged.
				if (body.length == 6) {
					byte[] v = new byte[4];
					System.arraycopy(body, 0, v, 0, 4);
					int version = SinaPushUtil.byte2Int(v);
					int encrytmode = body[4];
					int compressmode = body[5];
					LogUtil.debug("通知协议版本、加密方式 " );
					LogUtil.debug("version=" + version + " encrytmode=" + encrytmode + " compressmode=" + compressmode);

					switch (encrytmode) {
						case 0:
							// RSA mode: the key arrives as a further frame whose body holds N then
							// E, each with its own size prefix.
							byte[] data = getResponseData();
							int sizeLength = getSizeLength(data[0]);
							int dataLength = getDataLength(data, 0, sizeLength);
							BinMessage msg = new BinMessage(data, sizeLength, dataLength);

							byte[] msgBody = msg.getBody();
							int startIndex = 0;
							sizeLength = getSizeLength(msgBody[startIndex]);
							dataLength = getDataLength(msgBody, startIndex, sizeLength);
							byte[] keyN = null;
							if (dataLength > 0) {
								keyN = new byte[dataLength];
								System.arraycopy(msgBody, startIndex + sizeLength, keyN, 0, dataLength);
								SinaPushUtil.printByte2HexString("rsakey n", keyN);
							}
							// E's prefix begins right after N's prefix and N's bytes; a zero
							// length leaves that part null, which makes sendRC4Key send the key
							// raw.
							startIndex = sizeLength + dataLength;
							sizeLength = getSizeLength(msgBody[startIndex]);
							dataLength = getDataLength(msgBody, startIndex, sizeLength);
							byte[] keyE = null;
							if (dataLength > 0) {
								keyE = new byte[dataLength];
								System.arraycopy(msgBody, startIndex + sizeLength, keyE, 0, dataLength);
								SinaPushUtil.printByte2HexString("rsakey e", keyE);
							}

							// Status changes only after the key is sent, so the key message itself
							// went out plain.
							if (sendRC4Key(keyN, keyE)) {
								flag = 1;
								mStatus = HANDSHAKE_ENCRYPTION_RSA;
							} else {
								mStatus = HANDSHAKE_FAILED;
							}

							msgBody = null;
							keyE = null;
							keyN = null;
							break;
						case 1:
							if (sendRC4Key(null,null)) {
								flag = 1;
								mStatus = HANDSHAKE_ENCRYPTION_RC4;
							} else {
								mStatus = HANDSHAKE_FAILED;
							}
							break;
						// Mode 2 sends no key and leaves mStatus plain, so later traffic is not
						// encrypted.
						case 2:
							flag = 0;
							break;
						default:
							break;
					}
				}
				break;
		}
		// Other message types and unknown modes end without error.
		if (mStatus == HANDSHAKE_FAILED) {
			throw new IOException("handshake failed");
		}
	}

	/**
	 * 读取数据包总长度(sizeLength)字段所占的字节数。<br>
	 * 1.数据包总长度(sizeLength)是变长的一个字段。变长中最大支持到4B，按照网络的大端模式传输。<br>
	 * 2.数据包总长度(sizeLength)所占字节数为：首字节的高2位（首字节右移6位后得到的数）+1。<br>
	 * @param data 包含数据包总长度的首字节
	 * @return 数据包总长度字段所占的字节数
	 */
	private int getSizeLength(byte data) {
		// Top two bits plus one: 0x41 gives 2, 0xC0 gives 4.
		int flag = (data & FLAG_MASK) >> 6 & 0x03;
		return flag + 1;
	}

	/**
	 * 读取 消息体的总长度
	 * 
	 * @param data
	 *            字节数据 startIndex 起始索引 sizeLength 长度字段所占字节数（1~4）
	 */
	private int getDataLength(byte[] data, int startIndex, int sizeLength) {
		int dataLength = 0;
		for (int i = startIndex; i < startIndex + sizeLength; i++) {
			if (i == startIndex) {
				// Leaves out the two width bits of the first byte, then shifts in each following
				// byte whole, big-endian.
				dataLength = data[i] & 0x3F;
			} else {
				dataLength <<= 8;
				dataLength |= data[i] & 0xFF;
			}
		}
		return dataLength;
	}

	/**
	 * 起链握手，发送Version等。
	 * @throws IOException 错误时抛出
	 */
	private void handshake() throws IOException {
		// Reset so sendVersion and the reply parsing run unencrypted even if this instance had
		// changed mode before.
		mStatus = HANDSHAKE_PLAIN;
		try {
			byte[] responseData = sendVersion();

			if (responseData != null && responseData.length > 0) {
				handshakeResponseData(responseData);
			} else {
				LogUtil.debug("handshake responseData Null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every handshake failure reaches the caller as this one IOException; the cause is
			// only printed.
			throw new IOException("HandShakeException");
		}
	}

	/**
	 * 利用RC4密匙将待发送的信息就地加密。
	 * @param msg 待发送的二进制消息
	 */
	private void encryptData(BinMessage msg) {
		byte[] data = msg.getCipherData();
		// Uses the RC4 state stored by CipherHelper.generateRC4Key, so sendRC4Key must have run
		// first.
		byte[] encrypted = CipherHelper.rc4Encrypt(data, mRC4KeyRaw);
		data = null;
		int dstPos = msg.getCipherDataStart();
		byte[] all = msg.getAllData();
		// Writes back over the body only when the ciphertext exactly fills the array after the
		// header.
		if (all.length == encrypted.length + dstPos) {
			System.arraycopy(encrypted, 0, all, dstPos, encrypted.length);
			encrypted = null;
		}
	}

	/**
	 * 利用RC4密匙将待解密的信息就地解密。
	 * @param msg 待解密的二进制消息
	 */
	private void decryptData(BinMessage msg) {
		byte[] data = msg.getCipherData();
		// Same in-place scheme as encryptData, over the body of a received frame.
		byte[] decrypted = CipherHelper.rc4Decrypt(data, mRC4KeyRaw);
		data = null;
		int dstPos = msg.getCipherDataStart();
		byte[] all = msg.getAllData();
		if (all.length == decrypted.length + dstPos) {
			System.arraycopy(decrypted, 0, all, dstPos, decrypted.length);
			decrypted = null;
		}
	}

	/**
	 * 设置超时计时器，超时后关闭连接
	 * @return 计时器，创建失败时为null
	 */
	private Timer timeOutTimer() {
		LogUtil.verbose("timeOutTimer");
		Timer timer;
		try {
			timer = new Timer();
			// Each call makes a new Timer; cancelTimer ends it, otherwise after ten seconds the
			// task closes the socket and any blocked read fails.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					LogUtil.verbose("TimerTask run");
					shutDownConnection();
				}
			}, TIMEOUT_DELAY);
		} catch (Exception e) {
			e.printStackTrace();
			timer = null;
		}

		return timer;
	}

	/**
	 * 取消超时计时器
	 * @param timer 计时器
	 */
	private void cancelTimer(Timer timer) {
		LogUtil.verbose("cancelTimer");
		// A null timer, from a failed creation, needs no cancelling.
		if (timer != null) {
			timer.cancel();
		}
	}
}
