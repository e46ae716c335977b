/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS5Padding, building a new Cipher on each call
 * from the bytes of the key and IV strings.
 */
package com.weltenia.crypto.aes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding. The key and the IV are the bytes of the given strings.
 */
public class WelteniaAES {

	/**
	 * Padding raises the output to the next multiple of 16 bytes, so 20 input bytes give 32 and 16
	 * give 32.
	 */
	public static byte[] encrypt(byte[] data, String key, String iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
	}

	/**
	 * Input whose length is not a multiple of 16 throws IllegalBlockSizeException.
	 */
	public static byte[] decrypt(byte[] data, String key, String iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
	}

	/**
	 * The key bytes must number 16, 24 or 32 and the IV bytes 16, or init throws.
	 */
	private static Cipher cipher(int mode, String key, String iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
		return cipher;
	}
}
