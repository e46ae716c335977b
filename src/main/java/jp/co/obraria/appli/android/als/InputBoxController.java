package jp.co.obraria.appli.android.als;

import android.graphics.Rect;

/**
 * Native EditText over the game. (Compiling body only: finished by the game UI issue.)
 */
public class InputBoxController {
	public boolean isWrapEnabled = false;

	public void openEditText(String text, Rect rect, int intColor, int fontSize, int alignment, boolean isMultiLines, int deviceW, int deviceH, AppActivity appActivity) {
	}

	public void removeEditText(AppActivity appActivity) {
	}

	public String getInputString() {
		return "";
	}

	public void setInputString(String text, AppActivity appActivity) {
	}

	public void setFontColor(int intColor, AppActivity appActivity) {
	}

	public void setTextInputHidden(boolean isHidden, AppActivity appActivity) {
	}

	public void setTextInputIsEnable(boolean isEnable, AppActivity appActivity) {
	}
}
