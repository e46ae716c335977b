package jp.co.obraria.android.minors;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import java.util.Calendar;

/**
 * Age check dialogs. (Compiling body only: finished by the compliance issue.)
 */
public class MinorsDialogManager {

	public MinorsDialogManager(Activity activity, int eulaVer, FragmentManager fragmentManager) {
	}

	public void setOnAgreeListener(MinorsDialogListener.OnAgreeListener listener) {
	}

	public void setOnDeclineListener(MinorsDialogListener.OnDeclineListener listener) {
	}

	public void setOnCancelListener(MinorsDialogListener.OnCancelListener listener) {
	}

	public void setOnDismissListener(MinorsDialogListener.OnDismissListener listener) {
	}

	public void setEulaVer(int eulaVer) {
	}

	public boolean isAgeRegist() {
		return false;
	}

	public boolean isMinor(Context context, Calendar now) {
		return false;
	}

	public boolean isMinorAgreed() {
		return false;
	}

	public boolean isAgreement() {
		return false;
	}

	public void show() {
	}
}
