// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (FCM instance token). The
// stand-in device hands out one token and keeps it until deleteInstanceId(); then a new one.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private String mToken;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public synchronized String getToken() {
		if (mToken == null) mToken = "fcm-" + UUID.randomUUID().toString().replace("-", "");
		return mToken;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return new Task<>(new InstanceIdResult(getToken()), null);
	}

	public synchronized void deleteInstanceId() throws IOException {
		mToken = null;
	}
}
