// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult is an interface that also has getId(); this stub is a class that
 * holds only the token.
 */
public class InstanceIdResult {
	private final String mToken;

	InstanceIdResult(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
