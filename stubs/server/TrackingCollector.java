/*
 * Stand-in for the tracking collector (https://collect.tracking.example/{init,scheme,track,id})
 * and the token endpoint (https://auth.tracking.example/prod/fb_token/v1/), which can't be had
 * here. Reads v=..&q="..."&nin="..."&ja="...": nin and ja are the AES key and IV under RSA with the
 * private half (stubs/server/<name>.pk8) of the key whose public half ships in src/main/assets,
 * q the record under AES/CBC/PKCS5 (JSON for v5, a query string for v4). Prints the record and
 * keeps the latest per path for tests; /track answers with the request ids found in it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TrackingCollector implements HttpHandler {
	public static final String[] PATHS = {"/init", "/scheme", "/track", "/id", "/prod/fb_token/v1/"};
	private static final Map<String, List<String>> RECORDS = new HashMap<>();
	// Gson writes the stacked records' ids as "requestid":"<uuid>", at the top or inside "values".
	private static final Pattern REQUEST_ID = Pattern.compile("\"requestid\":\"([^\"]+)\"");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = StubServer.readBody(exchange);
		String record;
		try {
			record = decrypt(body, path.startsWith("/prod/") ? "ahceiP5egh" : "KkHpaHXowW");
		} catch (Exception e) {
			StubServer.log("collector " + path + ": unreadable (" + e + "): " + body);
			StubServer.respond(exchange, 400, "{\"status\":\"ng\"}");
			return;
		}
		StubServer.log("collector " + path + " " + body.substring(0, body.indexOf('&')) + ": " + record);
		synchronized (RECORDS) {
			List<String> list = RECORDS.computeIfAbsent(path, k -> new ArrayList<>());
			list.add(record);
			if (list.size() > 50) list.remove(0);
		}
		if (!path.equals("/track")) {
			StubServer.respond(exchange, 200, "{\"status\":\"ok\"}");
			return;
		}
		StringJoiner ids = new StringJoiner(",", "[", "]");
		Matcher m = REQUEST_ID.matcher(record);
		while (m.find()) ids.add("\"" + m.group(1) + "\"");
		StubServer.respond(exchange, 200, "{\"status\":\"ok\",\"requestid\":" + ids + "}");
	}

	/** The plain record of a v=..&q=..&nin=..&ja=.. body, read with the private key of that name. */
	public static String decrypt(String body, String keyName) throws Exception {
		Map<String, String> params = StubServer.params(body.replace("\"", ""));
		File dir = new File(System.getProperty("stub.server.keystore", "stubs/server.p12")).getParentFile();
		byte[] der = Files.readAllBytes(new File(dir, "server/" + keyName + ".pk8").toPath());
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(params.get("nin")));
		byte[] aesIv = rsa.doFinal(Base64.getDecoder().decode(params.get("ja")));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
		return new String(aes.doFinal(Base64.getDecoder().decode(params.get("q"))), StandardCharsets.UTF_8);
	}

	/** The latest records received on that path, oldest first. */
	public static List<String> records(String path) {
		synchronized (RECORDS) {
			return new ArrayList<>(RECORDS.getOrDefault(path, new ArrayList<>()));
		}
	}

	public static void clear() {
		synchronized (RECORDS) {
			RECORDS.clear();
		}
	}
}
