// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (one FCM message); tests
// make one with its data, sender and optional notification body.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	public static class Notification {
		private final String mBody;

		Notification(String body) {
			mBody = body;
		}

		public String getBody() {
			return mBody;
		}
	}

	private final String mFrom;
	private final Map<String, String> mData;
	private final Notification mNotification;

	// body null: a data-only message (getNotification() is null).
	public RemoteMessage(String from, Map<String, String> data, String body) {
		mFrom = from;
		mData = new HashMap<>(data);
		mNotification = body == null ? null : new Notification(body);
	}

	public String getFrom() {
		return mFrom;
	}

	public Map<String, String> getData() {
		return mData;
	}

	public Notification getNotification() {
		return mNotification;
	}
}
