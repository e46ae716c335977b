package com.weltenia.fcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.weltenia.commons.log.WelteniaDLog;

/**
 * Shows a push's dialogUrl (opened while the screen is off) with start and close buttons.
 * Start opens the app through its app://<package>/ route, close just finishes.
 */
public class WelteniaCustomDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 画面オフ・ロック中でも表示する
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Set before any content is built, so the flag is true once the activity is created, even
        // if the page later fails to load.
        WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED = true;

        String dialogUrl = getIntent().getStringExtra("dialogUrl");
        WelteniaDLog.d("COM.WELTENIA.FCM", "WelteniaCustomDialogActivity dialogUrl = " + dialogUrl);
        WebView webView = new WebView(this);
        // With no dialogUrl extra the WebView stays blank, but both buttons still work.
        if (dialogUrl != null) {
            webView.loadUrl(dialogUrl);
        }

        Button start = new Button(this);
        start.setText(R.string.LIB_FCM_DIALOG_START);
        start.setOnClickListener(v -> {
            WelteniaFCMUtilities.START_BUTTON_PUSHED = true;
            String packageName = getIntent().getStringExtra("packageName");
            // Without a packageName extra, this app's own package fills the host.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app://" + (packageName != null ? packageName : getPackageName()) + "/"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the target open in its own task, apart from this activity's.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("push", true);
            WelteniaFCMUtilities.safedkStartActivity(this, intent);
            finish();
        });
        Button close = new Button(this);
        close.setText(R.string.LIB_FCM_DIALOG_CLOSE);
        close.setOnClickListener(v -> {
            WelteniaFCMUtilities.CLOSE_BUTTON_PUSHED = true;
            finish();
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(start, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(close, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the WebView all the height the button row leaves.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
