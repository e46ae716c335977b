package jp.co.obraria.appli.android.als;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener when the soft keyboard opens, closes or changes height. On
 * each layout of the window, the keyboard is the part of the root view below the window's visible
 * frame; the layout's own size says nothing of it.
 */
public class LinearLayoutEx extends LinearLayout {

	public interface SoftwareKeyboardListener {
		void onShowSoftwareKeyboard(int keyboardHeight);
		void onHideSoftwareKeyboard();
	}

	private SoftwareKeyboardListener listener;
	private int keyboardHeight;
	private final Rect visible = new Rect();

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			getWindowVisibleDisplayFrame(visible);
			int height = Math.max(0, getRootView().getHeight() - visible.bottom);
			if (listener == null || height == keyboardHeight) {
				return;
			}
			keyboardHeight = height;
			if (height > 0) {
				listener.onShowSoftwareKeyboard(height);
			} else {
				listener.onHideSoftwareKeyboard();
			}
		}
	};

	public LinearLayoutEx(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		super.onDetachedFromWindow();
	}

	public void setListener(SoftwareKeyboardListener listener) {
		this.listener = listener;
	}
}
