package com.weltenia.track.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body to the connection's stream.
 */
public interface OutputSource {

	void writeTo(OutputStream stream) throws IOException;
}
