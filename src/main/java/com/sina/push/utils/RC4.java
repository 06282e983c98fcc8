/*
 * Implements the RC4 stream cipher with two separate keystream states built from the same key, one
 * advanced only by encryption calls and one only by decryption calls. The constructor runs the key
 * schedule on both. Each encrypt or decrypt call XORs a copy of its input with the next bytes of
 * its own keystream and saves the advanced state, so successive calls continue one stream rather
 * than restarting.
 */
package com.sina.push.utils;

public class RC4
{
	private byte[] key;
	private TRc4key encryptRc4key;
	private TRc4key decryptRc4key;

	public RC4(byte[] key)
	{
		this.key = key;
		encryptRc4key = new TRc4key();
		decryptRc4key = new TRc4key();

		// Both states start identical, so another instance built with the same key decrypts this
		// one's output as long as both have processed the same number of bytes.
		prepareKey(encryptRc4key);
		prepareKey(decryptRc4key);
		
	}

	private void prepareKey(TRc4key Rc4Key)
	{
		int keyLength = key.length;
		int i = 0;

		for (i = 0; i < 256; i++)
		{
			Rc4Key.state[i] = (byte)i;
		}
		Rc4Key.x = 0;
		Rc4Key.y = 0;

		int index1 = 0;
		int index2 = 0;

		for (i = 0; i < 256; i++)
		{
			// The & 0xFF reads signed bytes as 0..255, for example (byte)0x80 counts as 128, not
			// -128. An empty key fails on key[0] with an index exception.
			index2 = (((key[index1] & 0xFF) + (Rc4Key.state[i] &  0xFF)) + index2) % 256;
			SwapByte(Rc4Key.state, i, index2);
			index1 = (index1 + 1) % keyLength;
		}
	}
	private void SwapByte(byte[] state, int firstIndex, int secondIndex)
	{
		byte b = state[firstIndex];
		state[firstIndex] = state[secondIndex];
		state[secondIndex] = b;
	}
	/**
	 * 加密数据
	 */
	public void rc4Encrypt(byte[] inputData, byte[] outChar)
	{
		int inputLength = inputData.length;
		byte[] buf = new byte[inputLength];
		System.arraycopy(inputData, 0, buf, 0, inputLength);
		rc4(buf, inputLength, encryptRc4key);
		// Length comes from inputData, so outChar must be at least that long or arraycopy throws.
		System.arraycopy(buf, 0, outChar, 0, inputLength);
	}
	/**
	 * 解密数据
	 */
	public void rc4Decrypt(byte[] inputData, byte[] outChar)
	{
		int inputLength = inputData.length;
		byte[] buf = new byte[inputLength];
		System.arraycopy(inputData, 0, buf, 0, inputLength);
		rc4(buf, inputLength, decryptRc4key);
		System.arraycopy(buf, 0, outChar, 0, inputLength);
	}

	private void rc4(byte[] InputChar, int inputLength, TRc4key Rc4Key)
	{
		byte[] state = new byte[256];
		int x = Rc4Key.x;
		int y = Rc4Key.y;
		System.arraycopy(Rc4Key.state, 0, state, 0, 256);
		for (int i = 0; i < inputLength; i++)
		{
			x = (x + 1) % 256;
			y = ((state[x] &  0xFF) + y) % 256;
			SwapByte(state, x, y);
			int XorIndex = ((state[x] &  0xFF) + (state[y] &  0xFF)) % 256;
			
			InputChar[i] ^= state[XorIndex];
		}

		// Writing the state back means decrypting two chunks in order gives the same bytes as
		// decrypting their concatenation in one call.
		System.arraycopy(state, 0, Rc4Key.state, 0, 256);
		Rc4Key.x = x;
		Rc4Key.y = y;
	}

}
