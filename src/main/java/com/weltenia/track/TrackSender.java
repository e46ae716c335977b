package com.weltenia.track;

import java.util.Collection;

/**
 * Sends tracking records to the collector.
 */
public interface TrackSender {

	void sendTrack(Collection<TrackerInfo> trackRecord);
}
