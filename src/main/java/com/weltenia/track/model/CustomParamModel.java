package com.weltenia.track.model;

import java.util.HashMap;
import java.util.Map;

/*
 * Custom parameter model
 */
public class CustomParamModel {

	//Field Define
	private String mUserId = null;
	/**
	 * Starts as an empty map, and nothing in this class sets it to null.
	 */
	private Map<String, String> mRecords = new HashMap<String, String>();
	
	//Const
	private static final String REQUEST_PARAM_USERID = "user_id";

	
	/**
	 * Constructor by basic parameter
	 * @param user_id : User ID.
	 * @throws IllegalArgumentException Because a user ID is essential, if null or empty is passed, you will lead to Exception.
	 */
	public CustomParamModel(String user_id) throws IllegalArgumentException {
		// An empty string is rejected as well as null.
		if (user_id == null || user_id.length() <= 0) {
			throw new IllegalArgumentException("Argument is invalid.");
		}
		this.mUserId = user_id;
	}
	
	
	/**
	 * Constructor by basic parameter and detail parameters
	 * @param user_id : User ID.
	 * @param record  : detail parameters
	 * @throws IllegalArgumentException Because a user ID is essential, if null or empty is passed, you will lead to Exception.
	 */
	public CustomParamModel(String user_id, final Map<String, String> record) throws IllegalArgumentException {
		if (user_id == null || user_id.length() <= 0) {
			throw new IllegalArgumentException("Argument is invalid.");
		}
		this.mUserId = user_id;
		if (record != null) {
			// Entries are copied, so later changes to the caller's map do not reach this model.
			this.mRecords.putAll(record);
		}
	}
	
	/**
	 * Set Detail record.
	 * @param record : Detail records.
	 */
	public void setRecords(final Map<String, String> record) {
		// Merges into the existing records; an existing key is overwritten.
		if (this.mRecords == null) {
			this.mRecords = new HashMap<String, String>();
		}
		if (record != null) {
			this.mRecords.putAll(record);
		}
	}
	
	
	/**
	 * When transmitting the custom parameters to the server is used.
	 * To create a custom parameter, you must call this method
	 */
	public Map<String, String> getCustomParams() {
		if (this.mRecords == null) {
			this.mRecords = new HashMap<String, String>();
		}
		
		// user_id is put last, so it overrides any "user_id" record; the internal map itself is
		// returned.
		this.mRecords.put(REQUEST_PARAM_USERID, this.mUserId);
		
		return mRecords;
	}
}
