// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. The
// stand-in device has Play services (SUCCESS) unless a test sets another status.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
	private static int sStatus = ConnectionResult.SUCCESS;

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	// For tests: the status isGooglePlayServicesAvailable answers from now on.
	public static void setStatus(int status) {
		sStatus = status;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return sStatus;
	}

	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		return new AlertDialog.Builder(activity)
				.setMessage("This app needs Google Play services (status " + errorCode + ").")
				.setOnCancelListener(cancelListener)
				.create();
	}
}
