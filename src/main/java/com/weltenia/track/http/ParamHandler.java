/*
 * Serializes a parameter map and writes it to a writer as a hybrid-encrypted request body. Version
 * 4 turns the map into a query string and version 5 into JSON; the text is then AES-encrypted
 * under a fresh random key and IV. The key and IV are RSA-encrypted with a public key loaded from
 * an asset. writeMap drives the flow through getQueryString or Gson, then createParams, which
 * calls generateSessionKey twice. The output has the form v=5&q="..."&nin="..."&ja="..." with
 * Base64 values.
 */
package com.weltenia.track.http;

import android.content.Context;

import com.weltenia.track.aes.AES;
import com.weltenia.track.aes.AESUtility;
import com.weltenia.track.log.WelteniaDLog;
import com.weltenia.track.rsa.RSA;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

/*
 * HTTP communication utility
 */
public class ParamHandler {

	private final String TAG = "ParamHandler";

	public ParamHandler() {
	}

	/**
	 * Returns the written body. For any version other than 4 or 5 nothing is written and null is
	 * returned, so the null pubKeyAssetName check only applies to those two versions.
	 */
	public String writeMap(final Context context, final BufferedWriter writer, int version, final Map<String, ?> value, final String pubKeyAssetName) throws IOException {
		final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String plaindata = null;
		String result = null;

		switch (version) {
		case 4:
			plaindata = getQueryString(value);
			break;
		case 5:
			plaindata = gson.toJson(value);
			break;
		}

		if (plaindata != null) {
			WelteniaDLog.d("WelteniaTrack", "send data = " + plaindata);

			//Generate params
			if (pubKeyAssetName == null) {
				throw new IllegalArgumentException("public key is empty.");
			}
			result = createParams(context, version, plaindata, pubKeyAssetName);
			
			writer.write(result);
			writer.flush();
		}
		return result;
	}
	
	/**
	 * Joins entries as key=value pairs separated by & in the map's iteration order, with no URL
	 * escaping; for example {a=1, b=2} gives a=1&b=2, and an empty map gives an empty string.
	 */
	public static String getQueryString(final Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		for (final Map.Entry<String, ?> entry : params.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
			sb.append("&");
		}
		// Removes the trailing & that the loop leaves after the last pair.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '&') {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	
	public String createParams(final Context context, final int version, final String data, final String pubKeyAssetName) {
		StringBuilder sb = new StringBuilder();

		if (version == 4 || version == 5) {
			sb.append("v");
			sb.append("=");
			sb.append(version);
			sb.append("&");
			
			//Generate AES-KEY
			String _aesKey = generateSessionKey(32);
			// Key and IV are 32 and 16 alphanumeric characters, so getBytes yields 32 and 16
			// bytes.
			String _aesIV = generateSessionKey(16);
			final byte[] _plainAesKey = _aesKey.getBytes();
			final byte[] _plainAesIV = _aesIV.getBytes();
			// If encryption throws, q carries the Base64 of this empty array.
			byte[] aesqueryByte = new byte[0]; // "AES.encrypt" can throw exception.
			//Generate AES Encrypted Query-Field
			try {
				aesqueryByte = AES.encrypt(data.getBytes(), _aesKey, _aesIV);
			} catch (Exception e) {
				WelteniaDLog.e(TAG, e.toString());
			}
			final String aesQuery = AESUtility.encodeToStringByBase64(aesqueryByte);
			//Generate RSA Encrypted AES-KEY
			PublicKey _publicKey = null;
			try {
				_publicKey = RSA.getPublicKey(context, pubKeyAssetName);
			} catch (Exception e) {
				WelteniaDLog.e(TAG, e.toString());
			}
			// Key and IV are RSA-encrypted separately and sent as nin and ja.
			final String encryptedAesKey = AESUtility.encodeToStringByBase64(RSA.encryptData(_plainAesKey, _publicKey));
			final String encryptedAesIV = AESUtility.encodeToStringByBase64(RSA.encryptData(_plainAesIV, _publicKey));
			
			// Each value is wrapped in literal double quotes and is not URL-encoded.
			sb.append("q");
			sb.append("=");
			sb.append("\"" + aesQuery + "\"");
			sb.append("&");
			sb.append("nin");
			sb.append("=");
			sb.append("\"" + encryptedAesKey + "\"");
			sb.append("&");
			sb.append("ja");
			sb.append("=");
			sb.append("\"" + encryptedAesIV + "\"");
		}

		return sb.toString();
	}
	
	/**
	 * Builds a string of length characters, each drawn from the 62 alphanumerics by SecureRandom;
	 * length 0 gives an empty string.
	 */
	private static String generateSessionKey(int length) {
		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";	//10+26+26
		int N = alphabet.length();

		String result = "";
		Random r = new SecureRandom();
		for (int i = 0; i < length; i++) {
			result = result + alphabet.charAt(r.nextInt(N));
		}
		return result;
	}


}
