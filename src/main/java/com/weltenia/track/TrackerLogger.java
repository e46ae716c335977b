/*
 * Writes one debug line for each request and each response of the tracker. A request line names
 * the package, its target SDK, the API, its version and the record; a response line gives the
 * status and body in place of the version and record.
 */
package com.weltenia.track;

import com.weltenia.track.http.Response;
import com.weltenia.track.log.WelteniaDLog;

import java.util.Map;

/**
 * Debug log of what the tracker sent to the collector and what it answered.
 */
public class TrackerLogger {

	private static final String TAG = "TrackerLogger";

	public static void traceRequest(String api, int version, Map<String, ?> record, String packageName, int targetSdkVersion) {
		WelteniaDLog.d(TAG, packageName + " (target " + targetSdkVersion + ") -> " + api + " v" + version + ": " + record);
	}

	public static void traceResponse(String api, Response response, String packageName, int targetSdkVersion) {
		// A null body prints as the text null.
		WelteniaDLog.d(TAG, packageName + " (target " + targetSdkVersion + ") <- " + api + ": " + response.statusCode + " " + response.body);
	}
}
