/*
 * Stand-in for an OpenStack Keystone v2 identity service, for the tests and the example only.
 * No package registry here serves Keystone v2 (Debian's keystone is v3 only), so this small JDK-only
 * server answers the one request jclouds sends for the swift and v1swift cloud types:
 * POST {endpoint}/tokens with passwordCredentials. It checks the credentials by asking the real
 * Swift's tempauth for a token as user "tenantName:username" with the password as key, and returns a
 * v2 access document whose object-store endpoint is Swift's storage URL; 401 when Swift refuses.
 *
 * Run: java stubs/KeystoneV2.java PORT SWIFT_AUTH_URL   (e.g. 5000 http://127.0.0.1:8080/auth/v1.0)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike Keystone v2, which also accepts token credentials and lists every service in its catalog,
 * this stub reads only the password fields from any POST path ending in /tokens and returns a
 * single object-store entry in a fixed region with no roles.
 */
public class KeystoneV2 {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String swiftAuthUrl = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, swiftAuthUrl);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private static void handle(HttpExchange exchange, String swiftAuthUrl) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/tokens")) {
			reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}");
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String user = field(body, "username");
		String password = field(body, "password");
		String tenant = field(body, "tenantName");
		String swiftUser = tenant == null ? user : tenant + ":" + user;

		HttpURLConnection conn = (HttpURLConnection) new URL(swiftAuthUrl).openConnection();
		conn.setRequestProperty("X-Auth-User", swiftUser);
		conn.setRequestProperty("X-Auth-Key", password == null ? "" : password);
		int status = conn.getResponseCode();
		String token = conn.getHeaderField("X-Auth-Token");
		String storageUrl = conn.getHeaderField("X-Storage-Url");
		conn.disconnect();
		if (status / 100 != 2 || token == null || storageUrl == null) {
			reply(exchange, 401, "{\"error\":{\"code\":401,\"title\":\"Unauthorized\",\"message\":\"The request you have made requires authentication.\"}}");
			return;
		}
		String expires = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
		reply(exchange, 200, "{\"access\":{"
				+ "\"token\":{\"id\":\"" + token + "\",\"expires\":\"" + expires + "\","
				+ "\"tenant\":{\"id\":\"" + tenant + "\",\"name\":\"" + tenant + "\"}},"
				+ "\"user\":{\"id\":\"" + swiftUser + "\",\"name\":\"" + user + "\",\"roles\":[]},"
				+ "\"serviceCatalog\":[{\"type\":\"object-store\",\"name\":\"swift\",\"endpoints\":[{"
				+ "\"region\":\"RegionOne\",\"publicURL\":\"" + storageUrl + "\",\"internalURL\":\"" + storageUrl + "\"}]}]}}");
	}

	/** The string value of a JSON field, or null. */
	private static String field(String json, String name) {
		// A regex over the raw body replaces JSON parsing, so escape sequences come back
		// undecoded.
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
