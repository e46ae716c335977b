package com.weltenia.track;

import java.util.Map;

/**
 * One tracking record to send. The record type is also in the data under "type", where
 * appendLauncherType puts it, so only the data is kept.
 */
public class TrackerInfo {

	private final Map<String, Object> data;

	public TrackerInfo(Map<String, Object> data, String type) {
		this.data = data;
	}

	public Map<String, Object> getTrackData() {
		return data;
	}
}
