package jp.co.obraria.android.agreement;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

/**
 * EULA dialog. (Compiling body only: finished by the compliance issue.)
 */
public class AgreementDialog extends Dialog {

	public AgreementDialog(Context context, int eulaVersion, String eulaUrl, boolean forceAgree) {
		super(context);
	}

	public AgreementDialog(Context context, int eulaVersion, String eulaUrl, boolean forceAgree, String title, String agree, String decline) {
		super(context);
	}

	public boolean isAgreed() {
		return false;
	}

	public void onAgree() {
	}

	public void onDecline() {
	}

	public void onCancel() {
	}

	public boolean onUrlLinkTapped(WebView view, String url) {
		return false;
	}
}
