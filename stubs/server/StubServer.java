/*
 * Stand-in for the servers the app talks to (the ID server, the tracking collector, the push
 * server, the launcher server), which can't be had here. One HTTPS server on 127.0.0.1:443; the
 * host names reach it through stubs/hosts (-Djdk.net.hosts.file), its certificate (server.p12,
 * every host as subjectAltName) is trusted through stubs/trust.p12 (-Djavax.net.ssl.trustStore).
 * Each endpoint is a handler of its own, registered in start().
 * Run alone: see README.md.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static HttpsServer server;

	/** Starts the server once per JVM (or class loader); later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "stubs/server.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		// Under Robolectric, Conscrypt is the first provider once a test runs: the server then
		// takes its TLS from it too, or the first handshake fails.
		SSLContext ctx = Security.getProvider("Conscrypt") != null
				? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ctx.createSSLEngine();
		// Listens where stubs/hosts points the servers' names.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/minors/birth", new LauncherServer());
		server.createContext("/api/token/", new PushServer());
		server.createContext("/api/user/find/", new IdServer());
		for (String path : TrackingCollector.PATHS) server.createContext(path, new TrackingCollector());
		server.start();
	}

	public static String readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The key=value pairs of a query string or form body, in order, values as sent. */
	public static Map<String, String> params(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	public static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Prints what a request carried, as the server's record. */
	public static void log(String line) {
		System.out.println("[server] " + line);
	}

	public static void main(String[] args) throws Exception {
		start();
		log("listening on https://127.0.0.1:443");
	}
}
