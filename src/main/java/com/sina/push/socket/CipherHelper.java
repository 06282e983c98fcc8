package com.sina.push.socket;

import com.sina.push.utils.RC4;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RC4、RSA加密工具。
 */
public class CipherHelper {

	/**RC4加密工具*/
	private static RC4 mRC4;

	/**
	 * 通过BigInteger重新生成RSA的public key，模数前补0以保证其为正数。
	 * @param modulus 模数
	 * @param publicExponent 公钥指数
	 * @return RSA public key
	 */
	public static PublicKey generateRsaPublicKey(byte[] modulus, byte[] publicExponent) {
		PublicKey key = null;

		try {
			// This needs the BC provider registered. On any caught failure the method returns
			// null.
			KeyFactory factory = KeyFactory.getInstance("RSA", "BC");

			int mLength = modulus.length;
			// BigInteger reads bytes as two's complement. The leading zero keeps a modulus whose
			// first byte has its high bit set positive.
			byte[] newModulus = new byte[mLength + 1];
			newModulus[0] = 0;
			System.arraycopy(modulus, 0, newModulus, 1, mLength);
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(newModulus), new BigInteger(publicExponent));
			key = factory.generatePublic(rsaPublicKeySpec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}

		return key;
	}

	/**
	 * 使用public key进行RSA加密。
	 * @param input 待加密的信息
	 * @param key RSA public key
	 * @return 待发送的信息
	 */
	public static byte[] rsaEncrypt(byte[] input, PublicKey key) {
		byte[] bs = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPADDING", "BC");

			cipher.init(Cipher.ENCRYPT_MODE, key);

			bs = cipher.doFinal(input);
		} catch (Exception e) {
			// Any failure makes this return null.
			e.printStackTrace();
		}

		return bs;
	}

	/**
	 * 生成8字节的RC4加密密匙。
	 * @return RC4加密密匙
	 */
	public static byte[] generateRC4Key() {
		SecureRandom rand = new SecureRandom();
		int keylength = 8;
		byte[] key = new byte[keylength];
		for (int i = 0; i < keylength; i++) {
			key[i] = (byte) rand.nextInt(256);
		}
		// The static instance is shared by all callers. rc4Encrypt and rc4Decrypt need it set
		// first, and calling this again switches both to the new key.
		mRC4 = new RC4(key);
		return key;
	}

	/**
	 * RC4密匙加密函数。
	 * @param input 待加密信息
	 * @param key RC4密匙
	 * @return 待发送信息
	 */
	public static byte[] rc4Encrypt(byte[] input, byte[] key) {
		// The key argument is not read; the instance from the last generateRC4Key call does the
		// work.
		byte[] outChar = new byte[input.length];
		mRC4.rc4Encrypt(input, outChar);
		return outChar;
	}

	/**
	 * RC4密匙解密函数。
	 * @param input 待解密信息
	 * @param key RC4密匙
	 * @return 解密后的数据
	 */
	public static byte[] rc4Decrypt(byte[] input, byte[] key) {
		byte[] outChar = new byte[input.length];
		mRC4.rc4Decrypt(input, outChar);
		return outChar;
	}
}
