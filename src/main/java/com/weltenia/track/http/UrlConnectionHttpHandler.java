/*
 * Opens a connection for the Request and sets User-Agent, the headers and the content type in that
 * order. It writes any body, then reads the whole response as UTF-8 into a Response, and
 * disconnects in every case.
 */
package com.weltenia.track.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends a Request over HttpURLConnection. An error status is answered as a Response with the
 * error body, not thrown.
 */
public class UrlConnectionHttpHandler {

	public Response execute(Request request, String userAgent) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) request.url.openConnection();
		try {
			conn.setRequestMethod(request.method);
			// Set first, so a User-Agent entry in headers replaces it; in the same way,
			// contentType replaces a Content-Type entry in headers.
			conn.setRequestProperty("User-Agent", userAgent);
			if (request.headers != null) {
				for (Map.Entry<String, String> header : request.headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (request.contentType != null) {
				conn.setRequestProperty("Content-Type", request.contentType);
			}
			if (request.body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					// The stream closes even when writeTo throws, and the exception then leaves
					// execute.
					request.body.writeTo(out);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			// A status of 400 or above reads the error stream, which can be null and then gives a
			// Response with a null body.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new Response(status, in == null ? null : read(in));
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			return buf.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
