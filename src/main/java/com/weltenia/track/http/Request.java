package com.weltenia.track.http;

import java.net.URL;
import java.util.Map;

/**
 * One HTTP request: headers, body and content type may be null.
 */
public class Request {

	public final URL url;
	public final String method;
	public final Map<String, String> headers;
	public final OutputSource body;
	public final String contentType;

	public Request(URL url, String method, Map<String, String> headers, OutputSource body, String contentType) {
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.body = body;
		this.contentType = contentType;
	}
}
