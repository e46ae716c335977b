/*
 * A full-screen dialog that shows a EULA page in a WebView, with title and button texts taken from
 * resources or given by the caller. Agree stores the version number in preferences before calling
 * onAgree. Decline and a back-key cancel store nothing and call onDecline or onCancel. Subclasses
 * override these hooks and onUrlLinkTapped, and isAgreed compares the stored number with this
 * dialog's version.
 */
package jp.co.obraria.android.agreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.weltenia.commons.log.WelteniaDLog;

import jp.co.obraria.android.compliance.R;

/**
 * EULA dialog: the EULA page in a WebView with agree and decline buttons. Agreeing keeps the EULA
 * version in preferences, so isAgreed() is true until the version goes up.
 */
public class AgreementDialog extends Dialog {
	private static final String TAG = "AgreementDialog";
	private static final String PREF_NAME = "jp.co.obraria.android.agreement";
	private static final String KEY_EULA_VERSION = "eulaVersion";

	/**
	 * Stored on agree and compared in isAgreed; for example, a stored 3 against version 4 means
	 * not agreed.
	 */
	private final int mEulaVersion;

	public AgreementDialog(Context context, int eulaVersion, String eulaUrl, boolean forceAgree) {
		this(context, eulaVersion, eulaUrl, forceAgree, context.getString(R.string.agreement_title),
				context.getString(R.string.agreement_agree), context.getString(R.string.agreement_decline));
	}

	public AgreementDialog(Context context, int eulaVersion, String eulaUrl, boolean forceAgree, String title, String agree, String decline) {
		super(context);
		mEulaVersion = eulaVersion;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before the findViewById calls below, which otherwise return null.
		setContentView(R.layout.layout_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		findViewById(R.id.dialog_layout_base).setBackgroundResource(R.color.agreement_dialog_base_background);
		((TextView) findViewById(R.id.dialog_title_textview)).setText(title);

		// 規約ページ。ページ内のリンクは onUrlLinkTapped へ
		WebView webView = new WebView(context);
		webView.setId(R.id.webview_base);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The hook is called at tap time, so a subclass override applies even though the
				// client is set in the constructor.
				return onUrlLinkTapped(view, url);
			}
		});
		webView.loadUrl(eulaUrl);
		((ViewGroup) findViewById(R.id.dialog_main_content_linearlayout)).addView(webView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		Button agreeButton = (Button) findViewById(R.id.dialog_positive_button);
		agreeButton.setText(agree);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// apply() updates the in-memory values at once, so isAgreed() inside onAgree
				// already sees this version.
				getPreferences().edit().putInt(KEY_EULA_VERSION, mEulaVersion).apply();
				WelteniaDLog.d(TAG, "agreed EULA " + mEulaVersion);
				// dismiss() does not fire the cancel listener, so a button tap never calls
				// onCancel.
				dismiss();
				onAgree();
			}
		});
		Button declineButton = (Button) findViewById(R.id.dialog_negative_button);
		declineButton.setText(decline);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onDecline();
			}
		});
		// 強制同意ならバックキーで閉じられない
		setCancelable(!forceAgree);
		// Runs only when the dialog is cancelled, which setCancelable(false) blocks under
		// forceAgree.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AgreementDialog.this.onCancel();
			}
		});
	}

	private SharedPreferences getPreferences() {
		return getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** This EULA version (or a later one) was agreed. */
	public boolean isAgreed() {
		// With no stored value the number reads as 0, so any version above 0 starts out not
		// agreed.
		return getPreferences().getInt(KEY_EULA_VERSION, 0) >= mEulaVersion;
	}

	public void onAgree() {
	}

	public void onDecline() {
	}

	public void onCancel() {
	}

	/** A link tapped in the page; true when handled here, false to open it in the dialog. */
	public boolean onUrlLinkTapped(WebView view, String url) {
		// Returning false lets the WebView load the link itself.
		return false;
	}
}
