package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the third-party services the offer wall (com.ixbero.appdesk.AppWallInit) calls:
 * the offer network at offers.example (offers.json, its tracking pixels and tracking URLs, whose
 * hits it records) and the IP echo service.example/ip.php. The reachability check only opens a
 * connection to google.com port 80, which this server, listening there, answers.
 */
public final class OfferWall {
	private static final List<String> hits = new ArrayList<>();

	static void register(HttpServer server) {
		server.createContext("/ip.php", x -> answer(x, 200, x.getRemoteAddress().getAddress().getHostAddress()));
		server.createContext("/rest/rest/www/index.php/offers.json", OfferWall::offers);
		server.createContext("/offer/", x -> {
			synchronized (hits) {
				hits.add(x.getRequestURI().toString());
			}
			answer(x, 200, "");
		});
	}

	/** The tracking pixel and tracking URL hits (path and query) since the last take. */
	public static List<String> take() {
		synchronized (hits) {
			List<String> taken = new ArrayList<>(hits);
			hits.clear();
			return taken;
		}
	}

	/** As many offers as numrows asks, for the publisher the apikey names; no apikey, no offers. */
	private static void offers(HttpExchange x) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String key = query.getOrDefault("apikey", "");
		try {
			if (key.isEmpty()) {
				answer(x, 403, new JSONObject().put("error", "apikey required").toString());
				return;
			}
			JSONArray offers = new JSONArray();
			int rows = Integer.parseInt(query.getOrDefault("numrows", "0"));
			for (int i = 1; i <= rows; i++) {
				String track = "?apikey=" + key + "&amp;offer=" + i + "&amp;device_id=DEVICE_ID";
				offers.put(new JSONObject()
						.put("name", "Game " + i)
						.put("description", "Free game " + i + " of " + rows + " offered to " + key + "'s players.")
						.put("img_url", "http://offers.example/icon/" + i + ".png")
						.put("tracking_url", "http://offers.example/offer/click" + track)
						.put("tracking_pixel", "<img src=\"http://offers.example/offer/pixel" + track + "\" width=\"1\" height=\"1\" />"));
			}
			answer(x, 200, new JSONObject().put("data", new JSONObject().put("offers", offers)).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void answer(HttpExchange x, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}
}
