/*
 * Lays a native text field over the game view and keeps its text in a volatile string that the
 * game thread reads through getInputString. Every view change is posted with runOnUiThread, and
 * the runnables other than openEditText do nothing while no field is open. The string is written
 * directly by openEditText and setInputString, and by the text watcher after each edit.
 * removeEditText hides the keyboard, detaches the view and clears the reference.
 */
package jp.co.obraria.appli.android.als;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.weltenia.commons.log.WelteniaDLog;

/**
 * ゲーム画面の上に重ねるネイティブのEditText。
 * rect はデバイスのピクセルで左下原点 (bottom = y, top = y + h)。ビューの操作はUIスレッドで行う。
 */
public class InputBoxController {
	private static final String TAG = "InputBoxController";

	// 改行を許すか (falseの間は改行を入力させない)
	public boolean isWrapEnabled = false;

	/**
	 * Touched only inside UI-thread runnables; null while no field is open.
	 */
	EditText m_editText = null;
	// ゲームのスレッドからも読めるように入力内容を保持
	private volatile String m_text = "";

	public void openEditText(final String text, final Rect rect, final int intColor, final int fontSize, final int alignment, final boolean isMultiLines, final int deviceW, final int deviceH, final AppActivity appActivity) {
		// Stored before posting so the game thread reads the new text at once, before the view
		// exists.
		m_text = text == null ? "" : text;
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EditText editText = new EditText(appActivity);
				editText.setBackgroundColor(Color.TRANSPARENT);
				editText.setPadding(0, 0, 0, 0);
				// fontSize is taken as raw pixels, not scaled units.
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				editText.setTextColor(toColor(intColor));
				if (isMultiLines) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				} else {
					editText.setSingleLine(true);
				}
				// 0:左 1:中央 2:右
				int horizontal = alignment == 1 ? Gravity.CENTER_HORIZONTAL : alignment == 2 ? Gravity.RIGHT : Gravity.LEFT;
				editText.setGravity(horizontal | (isMultiLines ? Gravity.TOP : Gravity.CENTER_VERTICAL));
				editText.setFilters(new InputFilter[] { new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						// Returning null keeps the input as typed. While isWrapEnabled is false,
						// newlines are dropped from typed or pasted text, even in a multi-line
						// field.
						if (isWrapEnabled || source.toString().indexOf('\n') < 0) {
							return null;
						}
						return source.subSequence(start, end).toString().replace("\n", "");
					}
				} });
				// Set before the watcher is attached, so this text does not pass through
				// afterTextChanged.
				editText.setText(m_text);
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Also runs for setText from setInputString, so m_text follows the view.
						m_text = s.toString();
					}
				});

				// ウェブビューと同じく左下原点から配置
				appActivity.addContentView(editText, WebViewController.buildWebViewLayoutParams(rect.right - rect.left,
						rect.top - rect.bottom, rect.left, rect.bottom, deviceW, deviceH));
				// Assigned only after the view is attached, so the other runnables never see a
				// detached field.
				m_editText = editText;
				WelteniaDLog.d(TAG, "openEditText " + rect.toShortString());
			}
		});
	}

	public void removeEditText(final AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_editText == null) {
					return;
				}
				// The keyboard goes first, while the view still has a window token.
				hideKeyboard(appActivity);
				if (m_editText.getParent() != null) {
					((ViewGroup) m_editText.getParent()).removeView(m_editText);
				}
				m_editText = null;
			}
		});
	}

	public String getInputString() {
		return m_text;
	}

	public void setInputString(final String text, AppActivity appActivity) {
		// Updated at once for the game thread; the view copy follows on the UI thread.
		m_text = text == null ? "" : text;
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_editText != null) {
					m_editText.setText(text);
				}
			}
		});
	}

	public void setFontColor(final int intColor, AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_editText != null) {
					m_editText.setTextColor(toColor(intColor));
				}
			}
		});
	}

	public void setTextInputHidden(final boolean isHidden, final AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_editText == null) {
					return;
				}
				if (isHidden) {
					// GONE also frees the field's layout space.
					hideKeyboard(appActivity);
				}
				m_editText.setVisibility(isHidden ? View.GONE : View.VISIBLE);
			}
		});
	}

	public void setTextInputIsEnable(final boolean isEnable, final AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_editText == null) {
					return;
				}
				if (!isEnable) {
					// Focus and keyboard are dropped before disabling, so no input reaches it.
					hideKeyboard(appActivity);
				}
				m_editText.setEnabled(isEnable);
				m_editText.setFocusable(isEnable);
				m_editText.setFocusableInTouchMode(isEnable);
			}
		});
	}

	// ゲームの色は 0xRRGGBB (不透明で表示)
	private static int toColor(int intColor) {
		// Sets the alpha byte to FF. For example, 0x336699 becomes 0xFF336699, and any alpha bits
		// passed in are overwritten.
		return 0xFF000000 | intColor;
	}

	private void hideKeyboard(AppActivity appActivity) {
		InputMethodManager imm = (InputMethodManager) appActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Callers reach this only after checking m_editText is non-null.
		imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
		m_editText.clearFocus();
	}
}
