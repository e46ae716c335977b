package com.weltenia.track;

import java.util.UUID;

/**
 * A tracking session: each start gives a new random id, finish ends it and clears the id.
 */
public class Session {

	private String id;

	public void start() {
		id = UUID.randomUUID().toString();
	}

	public void finish() {
		id = null;
	}

	public String getId() {
		return id;
	}
}
