package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One request: its JSON body, query parameters and session. */
final class Call {
	final CloudServer server;
	final Map<String, Object> body = new HashMap<>();
	final byte[] content;	// the body as sent
	private final Map<String, String> query = new HashMap<>();
	private final String host, session;

	@SuppressWarnings("unchecked")
	Call(CloudServer server, HttpExchange exchange) throws IOException, Fail {
		this.server = server;
		content = exchange.getRequestBody().readAllBytes();
		String text = "application/octet-stream".equals(exchange.getRequestHeaders().getFirst("Content-Type")) ? ""
				: new String(content, StandardCharsets.UTF_8);
		try {
			Object json = text.isBlank() ? null : Json.parse(text);
			if (json instanceof Map)
				body.putAll((Map<String, Object>) json);
		} catch (RuntimeException e) {
			throw new Fail(CloudServer.BAD_REQUEST);
		}
		String q = exchange.getRequestURI().getRawQuery();
		if (q != null)
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		host = exchange.getRequestHeaders().getFirst("Host");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		session = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
	}

	/** A body or query value as text; "" when missing. */
	String str(String key) {
		Object v = body.containsKey(key) ? body.get(key) : query.get(key);
		return v == null ? "" : v.toString();
	}

	long num(String key) throws Fail {
		try {
			return str(key).isEmpty() ? 0 : Long.parseLong(str(key));
		} catch (NumberFormatException e) {
			throw new Fail(CloudServer.BAD_REQUEST);
		}
	}

	/** The signed-in account, or null. */
	Accounts.Account accountOrNull() {
		return server.accounts.bySession(session);
	}

	Accounts.Account account() throws Fail {
		Accounts.Account a = accountOrNull();
		if (a == null)
			throw new Fail(CloudServer.NOT_LOGGED_IN);
		return a;
	}

	/** This service's address as the caller reached it. */
	String baseUrl() {
		return "http://" + host;
	}
}
