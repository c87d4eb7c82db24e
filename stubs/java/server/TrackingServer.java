/* Stand-in for the tracking server (remote-locator.example, the maker's): a JDK HttpServer, all in memory. */
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves form posts on the loopback address: handle parses each URL-encoded body into a map,
 * dropping empty values, dispatches on the script name to read or update the shared in-memory
 * accounts and regIds, and writes a one-line answer with a status code.
 */
public class TrackingServer {

	public final Map<String, String> accounts = new ConcurrentHashMap<>(); // email ID -> PIN
	public final Set<String> regIds = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public TrackingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/GCM/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/GCM/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2 && !pair[1].isEmpty())
				form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		String email = form.get("email"), pin = form.get("pin"), regId = form.get("regId"), answer = "1";
		int status = 200;
		switch (exchange.getRequestURI().getPath().replace("/cgi-bin/GCM/", "")) {
		case "getHeaders.cgi":
			if (regId == null)
				status = 400;
			else
				regIds.add(regId);
			break;
		case "register.cgi":
			if (email == null || pin == null || regId == null)
				answer = "3";
			else if (accounts.putIfAbsent(email, pin) != null)
				answer = "2";
			break;
		case "deleteAccount.cgi":
			answer = email != null && accounts.remove(email, pin) ? "1" : "3";
			break;
		case "trackMyPhone.cgi":
			answer = trackingPage(exchange.getRequestURI().getRawQuery());
			status = answer == null ? 403 : 200;
			answer = answer == null ? "Invalid session" : answer;
			break;
		default:
			status = 404;
			answer = "not found";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// session = Base64 of "email||pin": the account's page when they match, else null
	private String trackingPage(String query) {
		try {
			String[] session = new String(Base64.getMimeDecoder().decode(query.replace("session=", "")), StandardCharsets.UTF_8).split("\\|\\|", 2);
			return session[1].equals(accounts.get(session[0])) ? "<html><body>Tracking the phone of " + session[0] + "</body></html>" : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
