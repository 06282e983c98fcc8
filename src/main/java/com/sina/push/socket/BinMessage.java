/*
 * Builds and parses the framed binary messages this package exchanges over its socket. Each frame
 * is a variable-length size prefix, then one flag byte, one message-type byte and one serial byte,
 * then the body. Builder writes the three header bytes, then typed fields appended in call order,
 * and create() puts the size prefix in front. The public constructor wraps bytes already read from
 * the stream, and the getters index into that one backing array, so in-place changes to it (as
 * SocketManager's encryption does) show through every getter.
 */
package com.sina.push.socket;

import com.sina.push.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 二进制消息对象。<br>
 * 1.所有消息都以如下格式组成：<br>
 * 	数据包总长度(<strong>sizeLength</strong>) + flag(<strong>flagLength</strong>) + msgtype(<strong>msgtypeLength</strong>) + serialno(<strong>serialnoLength</strong>) +
 * 数据体<br>
 * 2.数据包总长度<br>
 * ①.数据包总长度(<strong>sizeLength</strong>)是变长的一个字段。变长中最大支持到4B，按照网络的大端模式传输。<br>
 * ②.数据包总长度(<strong>sizeLength</strong>)实际所占字节数为：首字节的高2位（首字节右移6位后得到的数）+1。<br>
 * 3.数据正文支持的数据类型：int、long、String、byte[]。<br>
 * <pre><code>
 *	e.g.数据体长度为(<strong>bodyLength</strong>) = 消息总字节数 - 数据包总长度(<strong>sizeLength</strong>) - msgtype(<strong>msgtypeLength</strong>) -
 * serialno(<strong>serialnoLength</strong>) - flag(<strong>flagLength</strong>)。
 * </code></pre>
 */
public final class BinMessage {
	
	/**长度字段首字节的高2位掩码*/
	private static final char FLAG_MASK = 0xC0;
	/**长度字段占用的字节数*/
	private int sizeLength = 1;
	/**单字节掩码*/
	private static final char LENGTH_MASK = 0xFF;
	/**消息类型长度（byte）*/
	private final int msgtypeLength = 1;
	/**序列号长度（byte）*/
	private final int serialnoLength = 1;
	/**flag长度（byte）*/
	private final int flagLength = 1;
	/**消息正文的长度*/
	private int bodyLength = 0;
	/**长度字段之后的数据长度*/
	private int dataLength = 3;
	/**整个二进制消息的字节数组*/
	private byte[] totalData;

	/**
	 * Used only by Builder.create(): derives the length after the prefix and the body length from
	 * the finished array, so both always match its real size.
	 */
	private BinMessage(int sizeLength, byte[] total) {
		this.sizeLength = sizeLength;
		dataLength = total.length - sizeLength;
		bodyLength = dataLength - msgtypeLength - serialnoLength - flagLength;
		totalData = total;
	}

	/**
	 * 构造一个二进制消息。
	 * @param rawData 原始消息的字节数据
	 * @param sizeLength 长度字段占用的字节数
	 * @param dataLength 长度字段代表的实际字节数
	 */
	public BinMessage(byte[] rawData, int sizeLength, int dataLength) {
		this.totalData = rawData;
		this.sizeLength = sizeLength;
		this.dataLength = dataLength;
		// bodyLength comes from the array length, not from the passed dataLength, which is stored
		// as given and not checked against the array.
		bodyLength = totalData.length - sizeLength - msgtypeLength - serialnoLength - flagLength;
	}

	/**
	 * 获取长度字段代表的数据长度。
	 * @return 数据长度
	 */
	public int getSize() {
		int size = 0;
		for (int i = 0; i < sizeLength; i++) {
			if (i == 0) {
				// The top two bits of the first byte encode the prefix width, so only its low six
				// bits count. Example: sizeLength 2 with bytes 0x41 0x2C gives (0x01 << 8) | 0x2C
				// = 300.
				size |= (totalData[i] & 0x3F) << (((sizeLength - 1) - i) * 8);
			} else {
				size |= (totalData[i] & LENGTH_MASK) << (((sizeLength - 1) - i) * 8);
			}
		}
		return size;
	}

	/**
	 * 获取消息类型。
	 * @return 消息类型
	 */
	public int getMsgType() {
		// Reads the byte after the flag; the byte is signed, so values above 127 come back
		// negative.
		return totalData[sizeLength + msgtypeLength];
	}

	/**
	 * 获取消息序号。
	 * @return 消息序号
	 */
	public int getSerialNo() {
		return totalData[sizeLength + msgtypeLength + serialnoLength];
	}

	/**
	 * 获取flag首字节。
	 * @return flag首字节
	 */
	public int getFlag() {
		// The flag is the first byte after the size prefix, matching the order in which Builder
		// writes the header.
		return totalData[sizeLength];
	}

	/**
	 * 获取消息头长度字段的字节数。
	 * @return 消息头长度字段的字节数
	 */
	public int getSizeLength() {
		return sizeLength;
	}

	/**
	 * 获取消息数据开始位置。
	 * @return 消息数据开始位置
	 */
	public int getCipherDataStart() {
		// Offset of the first body byte: prefix width plus the three one-byte header fields, e.g.
		// 2 + 3 = 5 for a two-byte prefix.
		return sizeLength + msgtypeLength + serialnoLength + flagLength;
	}

	/**
	 * 获取消息体。
	 * @return 消息体字节数组
	 */
	public byte[] getBody() {
		byte[] body;
		// The body is the tail of the array; a start below 4 means the array cannot hold even a
		// one-byte prefix plus the three header bytes, and null is returned.
		int startIndex = totalData.length - bodyLength;
		if (startIndex < 4) {
			body = null;
		} else {
			body = new byte[bodyLength];
			System.arraycopy(totalData, startIndex, body, 0, bodyLength);
		}
		return body;
	}

	/**
	 * 获取加密的消息数据。
	 * @return 加密的消息数据
	 */
	public byte[] getCipherData() {
		int length = bodyLength;
		int start = getCipherDataStart();
		// Copies the same bytes as getBody, but starts from the computed header offset and has no
		// null case.
		byte[] buf = new byte[length];
		System.arraycopy(totalData, start, buf, 0, length);
		return buf;
	}

	/**
	 * 获取包含消息头和消息体的完整二进制数据。
	 * @return 完整二进制数据
	 */
	public byte[] getAllData() {
		// Returns the backing array itself, not a copy, so writes into it change this message.
		return totalData;
	}

	/**
	 * 二进制消息构造器。
	 */
	public static class Builder {

		/**写入缓冲输出流*/
		private ByteArrayOutputStream buffer;
		/**缓冲区大小*/
		private int bufferSize = 0;

		/**
		 * Header bytes go in this fixed order (flag, type, serial) because the getters read them
		 * at prefix+0, +1 and +2.
		 */
		public Builder(byte flag, byte msgtype, byte serialno) {
			buffer = new ByteArrayOutputStream();
			setFlag(flag);
			setMsgType(msgtype);
			setSerialNo(serialno);
		}

		private Builder setMsgType(byte type) {
			addByte(type);
			return this;
		}

		private Builder setSerialNo(byte no) {
			addByte(no);
			return this;
		}

		private Builder setFlag(byte f) {
			addByte(f);
			return this;
		}

		/**
		 * 添加定长的int数据。
		 * @param value int值
		 * @param size 占用的字节数
		 * @return 消息构造器
		 */
		public Builder addData(int value, int size) {
			// Writes the low size bytes of value big-endian, with no length prefix, so the reader
			// must know the width.
			byte[] data = BinMessageUtil.int2Byte(value, size);
			addByteArrays(data);
			return this;
		}

		/**
		 * 添加8字节的long数据。
		 * @param value long值
		 * @return 消息构造器
		 */
		public Builder addLongData(long value) {
			byte[] data = BinMessageUtil.long2Byte(value);
			addByteArrays(data);
			return this;
		}

		/**
		 * 添加带长度前缀的String数据。
		 * @param str String值
		 * @return 消息构造器
		 */
		public Builder addData(String str) {
			if (str != null && str.length() != 0) {
				// Uses the platform default charset, and the prefix counts encoded bytes, not
				// characters.
				byte[] data = str.getBytes();

				byte[] size = BinMessageUtil.getIntArray(data.length);

				addByteArrays(size);
				addByteArrays(data);
			} else {
				// A null or empty string becomes a single zero byte, which reads as a one-byte
				// prefix of length 0.
				addByte((byte) 0);
			}
			return this;
		}

		/**
		 * 添加带长度前缀的字节数组。
		 * @param block 字节数组
		 * @return 消息构造器
		 */
		public Builder addData(byte[] block) {
			// A null array writes nothing at all, not even a zero-length prefix.
			if (block != null) {
				byte[] size = BinMessageUtil.getIntArray(block.length);

				addByteArrays(size);
				addByteArrays(block);
			}
			return this;
		}

		/**
		 * 构建二进制消息。
		 * @return 二进制消息
		 */
		public BinMessage create() {
			byte[] bufferedData = buffer.toByteArray();

			int bufferLength = bufferedData.length;
			// The prefix covers the header bytes and all appended data, but not the prefix itself.
			byte[] size = BinMessageUtil.getIntArray(bufferLength);
			int sizeLength = size.length;

			byte[] total = new byte[sizeLength + bufferLength];
			System.arraycopy(size, 0, total, 0, sizeLength);
			System.arraycopy(bufferedData, 0, total, sizeLength, bufferLength);
			bufferedData = null;
			size = null;

			try {
				buffer.close();
			} catch (IOException e) {
				LogUtil.error(e.getMessage());
			}
			return new BinMessage(sizeLength, total);
		}

		/**
		 * 将字节数组写入缓冲区。
		 * @param data 字节数组
		 */
		private void addByteArrays(byte[] data) {
			int length = data.length;
			try {
				buffer.write(data);
				bufferSize += length;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 将字节写入缓冲区。
		 * @param data 字节
		 */
		private void addByte(byte data) {
			buffer.write(data);
			bufferSize += 1;
		}
	}

	public static class BinMessageUtil {

		/**
		 * 将自然长度转换为整型长度字节数组。
		 * @param value 自然长度
		 * @return 整型长度字节数组
		 */
		public static byte[] getIntArray(int value) {
			// Picks the smallest width: 0..63 takes 1 byte, up to 16383 takes 2, up to 4194303
			// takes 3, else 4. The width minus one goes into the top two bits.
			int size = 1;
			if (value > (64 * 256 * 256 - 1)) {//1100 0000
				size = 4;
				value |= (FLAG_MASK) << (8 * (size - 1));
			} else if (value > (64 * 256 - 1)) {//1000 0000
				size = 3;
				value |= (FLAG_MASK - 0x40) << (8 * (size - 1));
			} else if (value > (64 - 1)) {//0100 0000
				size = 2;
				value |= (FLAG_MASK - 0x80) << (8 * (size - 1));
			}
			// Example: 300 takes width 2 and becomes 0x4000 | 300 = 0x412C, written big-endian as
			// 0x41 0x2C.
			byte[] intArray = new byte[size];
			for (int i = size - 1; i >= 0; i--) {
				intArray[i] = (byte) (value >> (((size - 1) - i) * 8) & 0xFF);
			}
			return intArray;
		}

		/**
		 * 创建一个字符串的字节数组。
		 * @param srcStr 目标字符串
		 * @return 字符串的字节数组
		 */
		public static byte[] createStrData(String srcStr) {
			byte[] srcBytes = srcStr.getBytes();
			int srcLength = srcBytes.length;
			byte[] flag = createFlag(srcLength);
			return concatByteArr(flag, srcBytes);
		}

		/**
		 * 创建一个长度的字节数组。
		 * @param length 长度
		 * @return 长度的字节数组
		 */
		public static byte[] createFlag(int length) {
			// Produces the same prefix format as getIntArray, working from the 4-byte big-endian
			// form.
			byte[] lengthBytes = int2Byte(length);
			byte[] newLengthBytes = new byte[1];
			int flag = 0;
			for (int i = 0; i < 4; i++) {
				// Starts output at the first byte that is nonzero or whose next byte has either
				// top bit set, since that byte would collide with the width bits. Example: 200 is
				// 00 00 00 C8; byte 2 starts because C8 has high bits, giving 0x40 0xC8. Zero
				// matches no byte and leaves the one-byte {0} default.
				if (flag == 0 && (lengthBytes[i] != 0 || i < 3 && (lengthBytes[i + 1] & FLAG_MASK) != 0)) {
					flag = 3 - i;
					newLengthBytes = new byte[flag + 1];
					newLengthBytes[flag + i - 3] = (byte) (lengthBytes[i] | (flag << 6));
				} else if (flag != 0) {
					newLengthBytes[flag + i - 3] = lengthBytes[i];
				}
			}
			return newLengthBytes;
		}

		/**
		 * 将int转化为四个字节的byte数组。
		 * @param length 整型值
		 */
		private static byte[] int2Byte(int length) {
			byte[] b = new byte[4];
			int bitLength = 4;
			for (int i = 0; i < bitLength; i++) {
				// Big-endian: b[0] holds bits 31..24.
				b[i] = (byte) (length >> (((bitLength - 1) - i) * 8) & 0xFF);
			}
			return b;
		}

		/**
		 * 将int转化为特定字节长度的byte数组。
		 * @param num 整型值
		 * @param bitLength 字节长度
		 */
		public static byte[] int2Byte(int num, int bitLength) {
			byte[] b = new byte[bitLength];
			for (int i = bitLength - 1; i >= 0; i--) {
				// Keeps only the low bitLength bytes, most significant first; higher bytes of num
				// are dropped.
				b[i] = (byte) (num >> (((bitLength - 1) - i) * 8) & 0xFF);
			}
			return b;
		}

		/**
		 * 将long转化为八个字节的byte数组。
		 * @return byte数组
		 */
		public static byte[] long2Byte(long num) {
			byte[] b = new byte[8];
			for (int i = 0; i < 8; i++) {
				// Unsigned shift so each byte is just the eight bits at that position, most
				// significant first.
				b[i] = (byte) (num >>> (56 - (i * 8)));
			}
			return b;
		}

		/**
		 * 拼接字节数组。
		 * @param args 多个字节数组
		 * @return 组合后的字节数组
		 */
		public static byte[] concatByteArr(byte[]... args) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] data = null;
			try {
				for (byte[] bytes : args) {
					baos.write(bytes);
				}
				data = baos.toByteArray();
				baos.close();
				return data;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only when a write throws, and then returns null.
			return data;
		}

	}

}
