/*
 * Drives a chain of Dialogs built by dialog(). The birth input leads to a confirmation page, which
 * either registers an adult or leads a minor to the consent page; leaving the consent page by the
 * back key opens the error page. Each step stores its result in one preferences file before
 * calling the matching listener, which is called directly, so the listeners for reachable outcomes
 * are set before show(). mDialog tracks only the latest dialog.
 */
package jp.co.obraria.android.minors;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltenia.commons.log.WelteniaDLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.obraria.android.compliance.R;

/**
 * Age check dialogs: birth year and month input (age_conf), confirmation with the age
 * (age_regist), and for a minor the consent page (minor_conf) or, when left, the error page
 * (minor_error). The birth month, the agreement and the minor's consent are kept in preferences;
 * the agreement and the consent hold for one EULA version.
 *
 * Outcomes: adult registered → OnDismiss; minor agrees → OnAgree; minor declines → OnDecline;
 * minor leaves the consent page → error page, closed → OnDismiss; input cancelled → OnCancel.
 */
public class MinorsDialogManager {
	private static final String TAG = "MinorsDialogManager";
	private static final String PREF_NAME = "jp.co.obraria.android.minors";
	private static final String KEY_BIRTH_MONTH = "birthMonth";			// yyyyMM
	/**
	 * Both keys hold the EULA version at the time of agreement, so comparing them with mEulaVer
	 * asks again after the version is raised.
	 */
	private static final String KEY_AGREEMENT = "agreementVer";
	private static final String KEY_MINOR_AGREED = "minorAgreedVer";
	private static final int ADULT_AGE = 20;
	/**
	 * First entry of each spinner, so position 0 means nothing is chosen and a month's position
	 * equals its number.
	 */
	private static final String NOT_SELECTED = "--";

	private final Activity mActivity;
	private final SharedPreferences mPref;
	/**
	 * Can change through setEulaVer; the checks and the stores use the current value.
	 */
	private int mEulaVer;
	private MinorsDialogListener.OnAgreeListener mOnAgreeListener;
	private MinorsDialogListener.OnDeclineListener mOnDeclineListener;
	private MinorsDialogListener.OnCancelListener mOnCancelListener;
	private MinorsDialogListener.OnDismissListener mOnDismissListener;
	/**
	 * The latest dialog shown, which show() checks so that it does not start a second chain while
	 * that dialog is up.
	 */
	private Dialog mDialog;

	public MinorsDialogManager(Activity activity, int eulaVer, FragmentManager fragmentManager) {
		mActivity = activity;
		mEulaVer = eulaVer;
		mPref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void setOnAgreeListener(MinorsDialogListener.OnAgreeListener listener) {
		mOnAgreeListener = listener;
	}

	public void setOnDeclineListener(MinorsDialogListener.OnDeclineListener listener) {
		mOnDeclineListener = listener;
	}

	public void setOnCancelListener(MinorsDialogListener.OnCancelListener listener) {
		mOnCancelListener = listener;
	}

	public void setOnDismissListener(MinorsDialogListener.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public void setEulaVer(int eulaVer) {
		mEulaVer = eulaVer;
	}

	/** 生年月が登録済みか */
	public boolean isAgeRegist() {
		return getBirthMonth() != 0;
	}

	/** 登録済みの生年月 (yyyyMM)、未登録なら 0 */
	int getBirthMonth() {
		return mPref.getInt(KEY_BIRTH_MONTH, 0);
	}

	/** Under 20 at now; the birthday counts from the first of the birth month. */
	public boolean isMinor(Context context, Calendar now) {
		int birth = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_BIRTH_MONTH, 0);
		// A birth month that was never registered counts as not a minor.
		return birth != 0 && age(birth, now) < ADULT_AGE;
	}

	private static int age(int birthMonth, Calendar now) {
		// Counts months from the first of the birth month; Calendar.MONTH is 0-based, hence the
		// +1. For birth 200005, June 2020 gives 24246 - 24005 = 241 months, age 20, and April 2020
		// gives 239 months, age 19.
		int months = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1 - (birthMonth / 100 * 12 + birthMonth % 100);
		return months / 12;
	}

	public boolean isMinorAgreed() {
		// With nothing stored, both this check and isAgreement read 0, so they pass only when
		// mEulaVer is 0 or less.
		return mPref.getInt(KEY_MINOR_AGREED, 0) >= mEulaVer;
	}

	public boolean isAgreement() {
		return mPref.getInt(KEY_AGREEMENT, 0) >= mEulaVer;
	}

	/** Opens nothing while a dialog of this manager is showing. */
	public void show() {
		if (mDialog != null && mDialog.isShowing()) {
			return;
		}
		// With a month registered, the input steps are skipped and the consent page opens
		// directly, whatever the age.
		if (isAgeRegist()) {
			showMinorConf();
		} else {
			showAgeConf();
		}
	}

	// 生年月の入力
	private void showAgeConf() {
		View content = mActivity.getLayoutInflater().inflate(R.layout.layout_age_conf_dialog, null);
		final Spinner year = (Spinner) content.findViewById(R.id.age_conf_year_spinner);
		final Spinner month = (Spinner) content.findViewById(R.id.age_conf_month_spinner);
		final TextView error = (TextView) content.findViewById(R.id.age_conf_text_error);
		Resources res = mActivity.getResources();
		List<String> years = new ArrayList<String>();
		years.add(NOT_SELECTED);
		// Years run from the min_year to the max_year integer resource inclusive; if min exceeds
		// max, only "--" remains.
		for (int y = res.getInteger(R.integer.min_year); y <= res.getInteger(R.integer.max_year); y++) {
			years.add(String.valueOf(y));
		}
		List<String> months = new ArrayList<String>();
		months.add(NOT_SELECTED);
		for (int m = 1; m <= 12; m++) {
			months.add(String.valueOf(m));
		}
		year.setAdapter(adapter(years));
		month.setAdapter(adapter(months));

		// The same action serves both the cancel button and the back key.
		Runnable cancel = new Runnable() {
			@Override
			public void run() {
				mOnCancelListener.onCancel();
			}
		};
		// The null positive action is never run, because the click listener set just below
		// replaces the one button() installs.
		final Dialog dialog = dialog(R.string.age_conf_title, content, R.string.age_conf_cancel, cancel, R.string.age_conf_confirmation, null, cancel);
		dialog.findViewById(R.id.dialog_positive_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 未選択ならエラーを出してそのまま
				if (year.getSelectedItemPosition() == 0 || month.getSelectedItemPosition() == 0) {
					// When neither is chosen, the year message is shown.
					error.setText(year.getSelectedItemPosition() == 0 ? R.string.age_conf_error01 : R.string.age_conf_error02);
					error.setVisibility(View.VISIBLE);
					return;
				}
				dialog.dismiss();
				// Year 2001 with month position 3 gives 200103.
				showAgeRegist(Integer.parseInt((String) year.getSelectedItem()) * 100 + month.getSelectedItemPosition());
			}
		});
	}

	// 入力内容と年齢の確認、登録
	private void showAgeRegist(final int birthMonth) {
		View content = mActivity.getLayoutInflater().inflate(R.layout.layout_age_regist_dialog, null);
		((TextView) content.findViewById(R.id.age_regist_birth_year_month)).setText(
				mActivity.getString(R.string.age_regist_date_format, birthMonth / 100, birthMonth % 100));
		((TextView) content.findViewById(R.id.age_regist_age)).setText(
				mActivity.getString(R.string.age_regist_age, age(birthMonth, Calendar.getInstance())));
		// Both the back button and the back key return to a new input dialog with nothing
		// selected.
		Runnable back = new Runnable() {
			@Override
			public void run() {
				showAgeConf();
			}
		};
		dialog(R.string.age_regist_title, content, R.string.age_conf_cancel, back, R.string.age_regist_registration, new Runnable() {
			@Override
			public void run() {
				// The month is stored before isMinor, which reads it back from preferences; apply
				// updates memory at once, so that read sees the new value.
				mPref.edit().putInt(KEY_BIRTH_MONTH, birthMonth).apply();
				WelteniaDLog.d(TAG, "birth month registered " + birthMonth);
				if (isMinor(mActivity, Calendar.getInstance())) {
					showMinorConf();
				} else {
					// An adult's registration counts as agreement for the current EULA version,
					// and no minor consent is stored.
					mPref.edit().putInt(KEY_AGREEMENT, mEulaVer).apply();
					mOnDismissListener.onDismiss();
				}
			}
		}, back);
	}

	// 未成年の方への同意確認。同意せずに閉じるとエラーページ
	private void showMinorConf() {
		// Decline stores nothing, so the next show() opens this page again.
		dialog(R.string.minor_conf_title, webView(R.string.minor_conf_url), R.string.minor_conf_decline, new Runnable() {
			@Override
			public void run() {
				mOnDeclineListener.onDecline();
			}
		}, R.string.minor_conf_agree, new Runnable() {
			@Override
			public void run() {
				// Agreeing stores both the agreement and the minor's consent for the current
				// version in one edit.
				mPref.edit().putInt(KEY_AGREEMENT, mEulaVer).putInt(KEY_MINOR_AGREED, mEulaVer).apply();
				mOnAgreeListener.onAgree();
			}
		}, new Runnable() {
			@Override
			public void run() {
				// The back key here opens the error page instead of only closing.
				showMinorError();
			}
		});
	}

	private void showMinorError() {
		Runnable close = new Runnable() {
			@Override
			public void run() {
				mOnDismissListener.onDismiss();
			}
		};
		// Text 0 hides the negative button, so its null action is never run; the close button and
		// the back key both end in OnDismiss.
		dialog(R.string.minor_error_title, webView(R.string.minor_error_url), 0, null, R.string.minor_error_close, close, close);
	}

	private View webView(int url) {
		// The root of the inflated layout must be a WebView, or the cast throws.
		WebView webView = (WebView) mActivity.getLayoutInflater().inflate(R.layout.layout_minor_conf_dialog, null);
		webView.loadUrl(mActivity.getString(url));
		return webView;
	}

	private ArrayAdapter<String> adapter(List<String> items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Shows a dialog of layout_dialog around content (a page fills the screen). A button with text
	 * 0 is hidden; its action runs after the dialog closes. onBack runs when the back key cancels
	 * the dialog.
	 */
	private Dialog dialog(int title, View content, int negative, Runnable onNegative, int positive, Runnable onPositive, final Runnable onBack) {
		Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_dialog);
		dialog.findViewById(R.id.dialog_layout_base).setBackgroundResource(R.color.minors_dialog_base_background);
		((TextView) dialog.findViewById(R.id.dialog_title_textview)).setText(title);
		// Pages get the full width and height of the window, while other content wraps its height.
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (content instanceof WebView) {
			height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
		}
		((ViewGroup) dialog.findViewById(R.id.dialog_main_content_linearlayout)).addView(content, ViewGroup.LayoutParams.MATCH_PARENT, height);
		button(dialog, R.id.dialog_negative_button, negative, onNegative);
		button(dialog, R.id.dialog_positive_button, positive, onPositive);
		// Button taps dismiss rather than cancel, so they never reach onBack.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				onBack.run();
			}
		});
		dialog.show();
		// Set after show() so that show() can check it; earlier dialogs are no longer tracked.
		mDialog = dialog;
		return dialog;
	}

	private static void button(final Dialog dialog, int id, int text, final Runnable action) {
		Button button = (Button) dialog.findViewById(id);
		if (text == 0) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first so that the action can open the next dialog with
				// this one already gone.
				dialog.dismiss();
				action.run();
			}
		});
	}
}
