/*
 * Builds its layout in code: a full-size VideoView and a hidden skip button on a black frame. It
 * starts playback from the path extra. It then registers itself in AppActivity's static fields, so
 * the game can reach it to show or hide the button. finishWithStatus is the only exit that writes
 * PLAYER_STATUS. onDestroy clears the registration only while it still points to this instance.
 */
package jp.co.obraria.appli.android.als;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.weltenia.commons.log.WelteniaDLog;

/**
 * 動画をフルスクリーンで再生する (extra "videofilepath")。
 * スキップか再生終了で PLAYER_STATUS を設定して終了し、AppActivity.onActivityResult が videoFinished(status) を呼ぶ。
 */
public class VideoPlayerActivity extends Activity {
	private static final String TAG = "VideoPlayerActivity";
	public static final String STATUS_SKIP = "skip";
	public static final String STATUS_FINISH = "finish";
	/**
	 * Static, so AppActivity can read it after this activity is gone. It is reset in each
	 * onCreate, so leaving by back without skip or completion leaves it empty.
	 */
	public static String PLAYER_STATUS = "";

	private Button m_skipButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar and keeps the screen on while the video plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PLAYER_STATUS = "";

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		VideoView videoView = new VideoView(this);
		layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		// スキップボタン (ゲームが showSkipButtonOnMovie で表示する)
		m_skipButton = new Button(this);
		// Added last, so it draws above the video at the top right.
		m_skipButton.setText("SKIP");
		m_skipButton.setVisibility(View.GONE);
		m_skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithStatus(STATUS_SKIP);
			}
		});
		layout.addView(m_skipButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(layout);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishWithStatus(STATUS_FINISH);
			}
		});
		String path = getIntent().getStringExtra("videofilepath");
		WelteniaDLog.d(TAG, "play " + path);
		videoView.setVideoPath(path);
		videoView.start();

		// Set after playback starts; this is how AppActivity knows a video is running and reaches
		// this instance.
		AppActivity.IS_PLAYING_VIDEO = true;
		AppActivity._videoPlayerActivity = this;
	}

	@Override
	protected void onDestroy() {
		// A newer player may already have replaced the reference, so only this same instance is
		// cleared.
		if (AppActivity._videoPlayerActivity == this) {
			AppActivity._videoPlayerActivity = null;
		}
		super.onDestroy();
	}

	/**
	 * Touches a view, so callers must be on the UI thread.
	 */
	public void showSkipButton() {
		m_skipButton.setVisibility(View.VISIBLE);
	}

	public void hideSkipButton() {
		m_skipButton.setVisibility(View.GONE);
	}

	// 最初の終了理由だけを残す
	private void finishWithStatus(String status) {
		// For example, completion arriving after a tap on skip returns here, and PLAYER_STATUS
		// keeps skip.
		if (isFinishing()) {
			return;
		}
		PLAYER_STATUS = status;
		// RESULT_OK marks an exit through skip or completion; back leaves the default result.
		setResult(RESULT_OK);
		finish();
	}
}
