package com.weltenia.track.log;

/**
 * Adds no members and behaves exactly as com.weltenia.commons.log.WelteniaDLog under this package's name.
 */
public class WelteniaDLog extends com.weltenia.commons.log.WelteniaDLog {
}
