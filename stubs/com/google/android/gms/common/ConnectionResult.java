// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the status
// codes that GoogleApiAvailability answers.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	// Play services missing: the user can install them (resolvable).
	public static final int SERVICE_MISSING = 1;
	// Not authentic Play services: nothing the user can do (not resolvable).
	public static final int SERVICE_INVALID = 9;
}
