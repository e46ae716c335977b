/*
 * Stand-in for the push server that the FCM token register (WelteniaGCMTokenRegisterManager) posts
 * to: https://push.example/api/token/register and .../unregister, form uuid, auuid, duuid, token,
 * os. Keeps each registration by its ids, drops it on unregistration, answers with what it holds.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PushServer implements HttpHandler {
	/** Registrations held, by "uuid/auuid/duuid": the form fields and the user agent. */
	public static final Map<String, Map<String, String>> HELD = new LinkedHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = StubServer.params(StubServer.readBody(exchange));
		form.replaceAll((name, value) -> URLDecoder.decode(value, StandardCharsets.UTF_8));
		form.put("userAgent", exchange.getRequestHeaders().getFirst("User-Agent"));
		String key = form.get("uuid") + "/" + form.get("auuid") + "/" + form.get("duuid");
		String path = exchange.getRequestURI().getPath();
		String body;
		synchronized (HELD) {
			if (path.endsWith("/unregister")) {
				HELD.remove(key);
			} else if (path.endsWith("/register")) {
				HELD.put(key, form);
			} else {
				StubServer.respond(exchange, 404, "{\"error\":\"not found\"}");
				return;
			}
			body = new Gson().toJson(HELD.values());
			HELD.notifyAll();
		}
		StubServer.log("push " + path + " " + form);
		StubServer.respond(exchange, 200, body);
	}
}
