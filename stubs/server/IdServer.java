/*
 * Stand-in for the ID server (Settings.getApiUrl() + /api/user/find/jp/gl/<contents>?p1..p5),
 * which can't be had here. p1..p5 (iccid, imsi, mac address, Android ID, device ID, each URL-safe
 * Base64 of UTF-8 without padding, as Codec encodes them) identify the device: the same device is
 * given the same ID again, another device a new one. Answers {"id":"..."} as JsonParser reads it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class IdServer implements HttpHandler {
	private static final String[] NAMES = {"iccid", "imsi", "mac", "androidid", "did"};
	private static final Map<String, String> IDS = new HashMap<>();
	/** Number of requests answered, for tests. */
	public static int requests;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.params(exchange.getRequestURI().getRawQuery());
		StringBuilder device = new StringBuilder();
		for (int i = 0; i < NAMES.length; i++) {
			String value = new String(Base64.getUrlDecoder().decode(query.get("p" + (i + 1))), StandardCharsets.UTF_8);
			device.append(NAMES[i]).append('=').append(value).append(' ');
		}
		String id;
		synchronized (IDS) {
			requests++;
			id = IDS.computeIfAbsent(device.toString(), k -> String.format("LS%08d", IDS.size() + 1));
		}
		String path = exchange.getRequestURI().getPath();
		StubServer.log("id server: contents=" + path.substring(path.lastIndexOf('/') + 1) + " " + device
				+ "model=" + exchange.getRequestHeaders().getFirst("X-DEVICE-MODEL")
				+ " version=" + exchange.getRequestHeaders().getFirst("X-DEVICE-VERSION") + " -> id " + id);
		StubServer.respond(exchange, 200, "{\"id\":\"" + id + "\"}");
	}
}
