/*
 * Stand-in for the maker's launcher server (https://launcher.example/minors/birth), to which
 * MinorSender posts the uuid and birth month of the age check. Keeps what it got and answers with it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LauncherServer implements HttpHandler {
	private static final List<String> RECEIVED = new ArrayList<>();

	/** Every body received so far, oldest first. */
	public static synchronized List<String> received() {
		return new ArrayList<>(RECEIVED);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = StubServer.readBody(exchange);
		synchronized (LauncherServer.class) {
			RECEIVED.add(body);
		}
		StubServer.log("launcher " + exchange.getRequestURI() + " " + body);
		StubServer.respond(exchange, 200, body);
	}
}
