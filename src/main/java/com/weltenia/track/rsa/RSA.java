package com.weltenia.track.rsa;

import android.content.Context;

import com.weltenia.track.log.WelteniaDLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA public key encryption of the AES session key and IV.
 */
public class RSA {

	private static final String TAG = "RSA";

	/**
	 * Reads an X.509 (DER) public key from the app's assets.
	 */
	public static PublicKey getPublicKey(Context context, String assetName) throws IOException, GeneralSecurityException {
		InputStream in = context.getAssets().open(assetName);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
		} finally {
			in.close();
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(buf.toByteArray()));
	}

	/**
	 * RSA/ECB/PKCS1Padding. On failure (e.g. no key) it logs and returns an empty array, as
	 * ParamHandler does when AES fails.
	 */
	public static byte[] encryptData(byte[] data, PublicKey key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			WelteniaDLog.e(TAG, e.toString());
			return new byte[0];
		}
	}
}
