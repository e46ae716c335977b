package jp.co.obraria.appli.android.als;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener when the soft keyboard opens (its height shrinks) or
 * closes (its height grows back).
 */
public class LinearLayoutEx extends LinearLayout {

	public interface SoftwareKeyboardListener {
		void onShowSoftwareKeyboard(int keyboardHeight);
		void onHideSoftwareKeyboard();
	}

	private SoftwareKeyboardListener listener;

	public LinearLayoutEx(Context context) {
		super(context);
	}

	public void setListener(SoftwareKeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener == null || oldh == 0) {
			return;
		}
		if (h < oldh) {
			listener.onShowSoftwareKeyboard(oldh - h);
		} else if (h > oldh) {
			listener.onHideSoftwareKeyboard();
		}
	}
}
