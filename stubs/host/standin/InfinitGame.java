package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the InfinitGame / PlayHub web service (the game's subscription and score server,
 * which cannot be had here), on WebServices' server. It keeps real books: players by device
 * (udid) and by email, each login a session cookie; the account status NC (no email) -> CE (email
 * given) -> CNR (subscription bought; start and end from the product) -> C (account details
 * completed); the best score of each player per game, ranked; a contest with prizes for a game
 * when one is opened; every answer carries messages with codes:
 * 10000 welcome back, 10001 new player; 20001 email registered, 20002 email of another account,
 * whose player this device now is, 20003 invalid email; 30001 score saved, 30002 best score kept;
 * 40001 device linked, 40002 no account with that email, 40003 the subscription as it stands;
 * 50001 subscription added, 50002 free month already used, 50003 an email is needed first,
 * 50004 unknown product; 60001 account updated; 90001 not logged in.
 * The leaderboard's host gets no cookie of the service's host, so "me" there is the player of the
 * session cookie if one comes, else the player last seen from the caller's address.
 */
public final class InfinitGame {
	private static final class Player {
		int id;
		String udid, email = "", nickname = "", age = "", gender = "", status = "NC", emailStatus = "";
		String start = "", end = "";
		int product;
		boolean freeMonthUsed;
		byte[] avatar;
	}

	private static final List<Player> players = new ArrayList<Player>();
	private static final Map<String, Player> sessions = new HashMap<String, Player>();
	private static final Map<String, Player> lastByAddress = new HashMap<String, Player>();
	/** game id -> player id -> best score */
	private static final Map<String, Map<Integer, Integer>> scores = new HashMap<String, Map<Integer, Integer>>();
	private static final Map<String, JSONObject> contests = new HashMap<String, JSONObject>();

	static void register(HttpServer server) {
		for (String path : new String[] { "/quietLogin.php", "/newEmail.php", "/saveScore.php", "/changeDevice.php",
				"/status.php", "/secureSubscription.php", "/editCustomer.php", "/getLeaderboard.php", "/avatar.php" }) {
			server.createContext(path, InfinitGame::handle);
		}
	}

	/** Opens a contest for a game: its leaderboard then carries the contest id and these prizes. */
	public static synchronized void openContest(String gameId, int contestId, String... prizes) {
		contests.put(gameId, new JSONObject(Map.of("contestid", String.valueOf(contestId), "prizes", new JSONArray(List.of(prizes)))));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json";
		try {
			Map<String, String> in = params(exchange);
			Object answer;
			synchronized (InfinitGame.class) {
				answer = answer(exchange, exchange.getRequestURI().getPath(), in);
			}
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = "image/png";
			} else {
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Object answer(HttpExchange exchange, String path, Map<String, String> in) throws JSONException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (path.equals("/quietLogin.php")) {
			return quietLogin(exchange, address, in.getOrDefault("udid", ""));
		}
		if (path.equals("/getLeaderboard.php")) {
			Player me = session(exchange);
			return leaderboard(in.getOrDefault("gameid", ""), me != null ? me : lastByAddress.get(address));
		}
		if (path.equals("/avatar.php")) {
			for (Player p : players) {
				if (String.valueOf(p.id).equals(in.get("id")) && p.avatar != null) return p.avatar;
			}
			return new byte[0];
		}
		Player player = session(exchange);
		if (player == null) return message(new JSONObject(), "90001", "Not logged in");
		lastByAddress.put(address, player);
		String email = in.getOrDefault("email", "").trim().toLowerCase();
		switch (path) {
		case "/newEmail.php":
			return newEmail(exchange, player, email);
		case "/saveScore.php":
			return saveScore(player, in.getOrDefault("game_id", in.getOrDefault("gameid", "")), Integer.parseInt(in.getOrDefault("score", "0")));
		case "/changeDevice.php":
			if (email.isEmpty()) return message(status(player).put("start_subscription", player.start).put("end_subscription", player.end), "40003", "Subscription status");
			Player owner = byEmail(email);
			if (owner == null) return message(new JSONObject(), "40002", "No account with this email");
			moveDevice(exchange, player, owner);
			return message(new JSONObject(), "40001", "This device is linked to the account");
		case "/status.php":
			return message(status(player), "40003", "Account status");
		case "/secureSubscription.php":
			return subscribe(player, in.containsKey("receipt"), Integer.parseInt(in.getOrDefault("product", "0")));
		default: // editCustomer
			if (email.contains("@")) player.email = email;
			player.nickname = in.getOrDefault("nickname", player.nickname);
			player.age = in.getOrDefault("age", player.age);
			player.gender = in.getOrDefault("gender", player.gender);
			if (!in.getOrDefault("img", "").isEmpty()) player.avatar = Base64.getMimeDecoder().decode(in.get("img"));
			if (player.status.equals("CNR") && !player.nickname.isEmpty() && !player.email.isEmpty() && !player.age.isEmpty() && !player.gender.isEmpty()) {
				player.status = "C";
			}
			return message(new JSONObject(), "60001", "Account updated");
		}
	}

	private static JSONObject quietLogin(HttpExchange exchange, String address, String udid) throws JSONException {
		Player player = null;
		for (Player p : players) {
			if (udid.equals(p.udid)) player = p;
		}
		boolean known = player != null;
		if (!known) {
			player = new Player();
			player.id = players.size() + 1;
			player.udid = udid;
			players.add(player);
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, player);
		lastByAddress.put(address, player);
		exchange.getResponseHeaders().add("Set-Cookie", "IGSESSION=" + token + "; Path=/");
		return message(account(player), known ? "10000" : "10001", known ? "Welcome back" : "Welcome");
	}

	private static JSONObject newEmail(HttpExchange exchange, Player player, String email) throws JSONException {
		int at = email.indexOf('@');
		if (at < 1 || email.indexOf('.', at) < at + 2 || email.endsWith(".")) return message(new JSONObject(), "20003", "Invalid email");
		Player owner = byEmail(email);
		if (owner != null && owner != player) {
			moveDevice(exchange, player, owner);
			return message(account(owner), "20002", "This email belongs to an account: this device now plays it");
		}
		player.email = email;
		player.emailStatus = "pending";
		if (player.status.equals("NC")) player.status = "CE";
		return message(account(player), "20001", "Email registered: please validate it with the link sent to " + email);
	}

	private static JSONObject saveScore(Player player, String game, int score) throws JSONException {
		Map<Integer, Integer> board = scores.computeIfAbsent(game, g -> new HashMap<Integer, Integer>());
		Integer best = board.get(player.id);
		if (best != null && best >= score) return message(new JSONObject(), "30002", "Your best score stays " + best);
		board.put(player.id, score);
		return message(new JSONObject(), "30001", "Score saved");
	}

	private static JSONObject subscribe(Player player, boolean receipt, int product) throws JSONException {
		if (player.status.equals("NC")) return message(new JSONObject(), "50003", "An email address is needed first");
		int field, amount;
		if (!receipt) {
			if (player.freeMonthUsed) return message(new JSONObject(), "50002", "The free month is already used");
			player.freeMonthUsed = true;
			field = Calendar.MONTH;
			amount = 1;
		} else if (product >= 1 && product <= 3) {
			field = new int[] { Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR }[product - 1];
			amount = product == 1 ? 7 : 1;
			player.product = product;
		} else {
			return message(new JSONObject(), "50004", "Unknown product " + product);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (player.end.compareTo(format.format(end.getTime())) > 0) {
			end.setTime(format.parse(player.end, new java.text.ParsePosition(0)));
		} else {
			player.start = format.format(end.getTime());
		}
		end.add(field, amount);
		player.end = format.format(end.getTime());
		if (!player.status.equals("C")) player.status = "CNR";
		return message(new JSONObject(), "50001", "Subscribed until " + player.end);
	}

	private static JSONObject leaderboard(String game, Player me) throws JSONException {
		JSONObject answer = contests.containsKey(game) ? new JSONObject(contests.get(game).toString()) : new JSONObject();
		List<Map.Entry<Integer, Integer>> rows = new ArrayList<Map.Entry<Integer, Integer>>(scores.getOrDefault(game, Map.of()).entrySet());
		rows.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, Integer> row : rows) {
			Player p = players.get(row.getKey() - 1);
			list.put(new JSONObject().put("rank", list.length() + 1).put("nickname", p.nickname.isEmpty() ? "Player " + p.id : p.nickname)
					.put("score", row.getValue()).put("me", p == me ? 1 : 0));
		}
		return answer.put("leaderboard", list);
	}

	private static void moveDevice(HttpExchange exchange, Player from, Player to) {
		if (from == to) return;
		to.udid = from.udid;
		from.udid = null;
		sessions.put(cookie(exchange), to);
	}

	private static JSONObject account(Player p) throws JSONException {
		JSONObject json = status(p).put("player_id", String.valueOf(p.id)).put("email", p.email).put("nickname", p.nickname)
				.put("product_choice", p.product).put("age", p.age).put("gender", p.gender)
				.put("start_subscription", p.start).put("end_subscription", p.end).put("listCat", new JSONArray());
		return p.status.equals("C") ? json.put("avatar", p.avatar == null ? "" : "http://api.service.example/avatar.php?id=" + p.id) : json;
	}

	private static JSONObject status(Player p) throws JSONException {
		return new JSONObject().put("account_status", p.status).put("email_status", p.emailStatus);
	}

	private static JSONObject message(JSONObject answer, String code, String text) throws JSONException {
		return answer.put("messages", new JSONArray().put(new JSONObject().put("code", code).put("message", text)));
	}

	private static Player byEmail(String email) {
		for (Player p : players) {
			if (p.email.equals(email)) return p;
		}
		return null;
	}

	private static String cookie(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				if (part.trim().startsWith("IGSESSION=")) return part.trim().substring("IGSESSION=".length());
			}
		}
		return "";
	}

	private static Player session(HttpExchange exchange) {
		return sessions.get(cookie(exchange));
	}

	/** The query's and the form body's parameters. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		String query = exchange.getRequestURI().getRawQuery();
		for (String text : new String[] { query == null ? "" : query, body.toString(StandardCharsets.ISO_8859_1) }) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
