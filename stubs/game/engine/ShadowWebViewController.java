// Stand-in for the game's native side of jp.co.obraria.appli.android.als.WebViewController: each
// native method records its call in NativeEngine; those that return a value compute one (keys,
// the id cipher, the web host, the sound settings the setters stored, voice handles).
package game.engine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.obraria.appli.android.als.WebViewController;

@Implements(WebViewController.class)
public class ShadowWebViewController {
	// The host part of the game's web pages' URLs (onPageFinished compares it with url.split("/")[2]).
	public static final String WEB_HOST = "web.example";
	private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * These settings live in static fields that start at "1" and 100 and keep whatever the setters
	 * stored; NativeEngine.clear() leaves them as they are, so one test's settings carry into the
	 * next.
	 */
	private static String sBgmEnabled = "1", sSeEnabled = "1", sVoiceSetting = "1", sVibrationSetting = "1";
	private static int sVoiceVolume = 100;
	/**
	 * Starts at 0, so the first prepared voice gets handle 1 and the next gets 2; nothing here
	 * resets it.
	 */
	private static long sLastVoiceHandle = 0;

	@Implementation protected static void buyPointWithUrl(int productId, String winTransactionId, String packageName) { NativeEngine.record("buyPointWithUrl", productId, winTransactionId, packageName); }
	@Implementation protected static void didFinishLoad() { NativeEngine.record("didFinishLoad"); }
	@Implementation protected static void didFailLoadWithError(long errorCode, String description, String failingUrl) { NativeEngine.record("didFailLoadWithError", errorCode, description, failingUrl); }
	@Implementation protected static void shouldStartLoadURL(String url) { NativeEngine.record("shouldStartLoadURL", url); }
	@Implementation protected static void changeInstructionOfAllButtonsEnable(boolean isEnable) { NativeEngine.record("changeInstructionOfAllButtonsEnable", isEnable); }
	@Implementation protected static void changeInstructionOfSpecifiedButtonsEnable(int buttonsIndex) { NativeEngine.record("changeInstructionOfSpecifiedButtonsEnable", buttonsIndex); }
	@Implementation protected static void hideInstructionOfDurningEventIcon() { NativeEngine.record("hideInstructionOfDurningEventIcon"); }
	@Implementation protected static void showInstructionOfDurningEventIcon() { NativeEngine.record("showInstructionOfDurningEventIcon"); }
	@Implementation protected static void hideInstructionOfGlobalMenu() { NativeEngine.record("hideInstructionOfGlobalMenu"); }
	@Implementation protected static void showInstructionOfGlobalMenu() { NativeEngine.record("showInstructionOfGlobalMenu"); }
	@Implementation protected static void playOpeningMovie() { NativeEngine.record("playOpeningMovie"); }
	/**
	 * Always answers "0" here, whatever has been saved; removeChapterData and deleteSavedStoryData
	 * only record their call and change nothing this reports.
	 */
	@Implementation protected static String isExistStorySaveDataToWeb() { NativeEngine.record("isExistStorySaveDataToWeb"); return "0"; }
	@Implementation protected static void removeChapterData(int chapterId) { NativeEngine.record("removeChapterData", chapterId); }
	@Implementation protected static void setAdvertisementEvent(int adType) { NativeEngine.record("setAdvertisementEvent", adType); }
	@Implementation protected static void didChangeNickNameToWeb() { NativeEngine.record("didChangeNickNameToWeb"); }
	@Implementation protected static void deleteSavedStoryData() { NativeEngine.record("deleteSavedStoryData"); }

	// A random key of aesStrLen letters and digits.
	@Implementation
	protected static String createKey(int aesStrLen) {
		NativeEngine.record("createKey", aesStrLen);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aesStrLen; i++) sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
		return sb.toString();
	}

	// AES/CBC of the text under a key and IV derived from secretId (SHA-256: first and last 16
	// bytes), as Base64; decodeId is its inverse and gives "" for what it cannot decrypt.
	@Implementation
	protected static String encodeId(String encParamBase, String secretId) {
		NativeEngine.record("encodeId", encParamBase, secretId);
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, secretId).doFinal(encParamBase.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static String decodeId(String encParam, String secretId) {
		NativeEngine.record("decodeId", encParam, secretId);
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, secretId).doFinal(Base64.getDecoder().decode(encParam)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String secretId) throws Exception {
		byte[] h = MessageDigest.getInstance("SHA-256").digest(secretId.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(h, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(h, 16, 32)));
		return c;
	}

	@Implementation protected static void playEffect(int seId) { NativeEngine.record("playEffect", seId); }
	@Implementation protected static void stopAllEffect() { NativeEngine.record("stopAllEffect"); }

	@Implementation
	protected static synchronized long prepareVoiceByVoiceCodeAndURL(String voiceCode, String fileURL) {
		NativeEngine.record("prepareVoiceByVoiceCodeAndURL", voiceCode, fileURL);
		return ++sLastVoiceHandle;
	}

	@Implementation protected static void playVoice(long playId) { NativeEngine.record("playVoice", playId); }
	@Implementation protected static void stopVoice(long playId) { NativeEngine.record("stopVoice", playId); }
	@Implementation protected static void releaseVoice(long playId) { NativeEngine.record("releaseVoice", playId); }
	@Implementation protected static void clearVoiceCache() { NativeEngine.record("clearVoiceCache"); }
	@Implementation protected static void stopAllVoice() { NativeEngine.record("stopAllVoice"); }
	@Implementation protected static int getVoiceVolume() { NativeEngine.record("getVoiceVolume"); return sVoiceVolume; }
	@Implementation protected static void setVoiceVolume(int volume) { NativeEngine.record("setVoiceVolume", volume); sVoiceVolume = volume; }
	@Implementation protected static void playBgm(int bgmId) { NativeEngine.record("playBgm", bgmId); }
	@Implementation protected static void stopBgm() { NativeEngine.record("stopBgm"); }
	@Implementation protected static void fadeOutBgm() { NativeEngine.record("fadeOutBgm"); }
	@Implementation protected static void showMinorsInputDialog() { NativeEngine.record("showMinorsInputDialog"); }
	@Implementation protected static void openInBrowser(String url) { NativeEngine.record("openInBrowser", url); }
	@Implementation protected static String getBgmEnabled() { NativeEngine.record("getBgmEnabled"); return sBgmEnabled; }
	@Implementation protected static void setBgmEnabled(String enabledStatus) { NativeEngine.record("setBgmEnabled", enabledStatus); sBgmEnabled = enabledStatus; }
	@Implementation protected static String getSeEnabled() { NativeEngine.record("getSeEnabled"); return sSeEnabled; }
	@Implementation protected static void setSeEnabled(String enabledStatus) { NativeEngine.record("setSeEnabled", enabledStatus); sSeEnabled = enabledStatus; }
	@Implementation protected static String getVoiceSetting() { NativeEngine.record("getVoiceSetting"); return sVoiceSetting; }
	@Implementation protected static void setVoiceSetting(String voiceType) { NativeEngine.record("setVoiceSetting", voiceType); sVoiceSetting = voiceType; }
	@Implementation protected static String getVibrationSetting() { NativeEngine.record("getVibrationSetting"); return sVibrationSetting; }
	@Implementation protected static void setVibrationSetting(String vibrationType) { NativeEngine.record("setVibrationSetting", vibrationType); sVibrationSetting = vibrationType; }
	@Implementation protected static void initVoiceDelegate() { NativeEngine.record("initVoiceDelegate"); }
	/**
	 * Returns only the fixed host name WEB_HOST, with no scheme or path.
	 */
	@Implementation protected static String getWebAmebaUrl() { NativeEngine.record("getWebAmebaUrl"); return WEB_HOST; }
}
