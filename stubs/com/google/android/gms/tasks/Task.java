// Stand-in for Google Play services' com.google.android.gms.tasks.Task: an already finished task
// (a result or an exception); listeners run on the main looper, as Play services runs them.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult mResult;
	private final Exception mException;

	public Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		if (mException == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
		return this;
	}

	public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
		return addOnSuccessListener(listener);
	}

	public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
		if (mException != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(mException));
		return this;
	}
}
