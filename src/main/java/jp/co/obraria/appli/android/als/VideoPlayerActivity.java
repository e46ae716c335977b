package jp.co.obraria.appli.android.als;

import android.app.Activity;

/**
 * Plays a video full screen. (Compiling body only: finished by the game UI issue.)
 */
public class VideoPlayerActivity extends Activity {
	public static String PLAYER_STATUS = "";

	public void showSkipButton() {
	}

	public void hideSkipButton() {
	}
}
