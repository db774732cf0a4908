package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stands in for the vendor backend's consumer services: favourites, saved searches, accounts
 * (register, forgotten password, VOW access), offices, the member roster, contact / feedback /
 * request-info messages, device registrations, the share-app text, the brand's pages (data "pages")
 * and the agents' and offices' mini-sites, all worked out from StubServer's data (stubs/backend.json).
 * Messages the app sends are kept under data "inbox" (one list per kind), as a mail server would.
 */
final class ConsumerEndpoints {

	private ConsumerEndpoints() {
	}

	/** The user with this email and password, or null. */
	static JsonObject user(StubServer s, Map<String, String> q) {
		for (JsonElement e : s.data.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			if (StubServer.str(u, "email").equalsIgnoreCase(q.getOrDefault("email_address", ""))
					&& StubServer.str(u, "password").equals(q.get("password"))) {
				return u;
			}
		}
		return null;
	}

	private static void status(HttpExchange ex, String error) throws IOException {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", error == null ? "success" : "error");
		if (error != null) answer.addProperty("error", error);
		StubServer.send(ex, 200, "application/json", answer);
	}

	/** Keeps what the app sent under data.inbox.&lt;kind&gt;. */
	private static void keep(StubServer s, String kind, Map<String, String> q) {
		JsonObject inbox = s.data.has("inbox") ? s.data.getAsJsonObject("inbox") : new JsonObject();
		s.data.add("inbox", inbox);
		if (!inbox.has(kind)) inbox.add(kind, new JsonArray());
		JsonObject message = new JsonObject();
		q.forEach(message::addProperty);
		inbox.getAsJsonArray(kind).add(message);
	}

	// ---- /mlsapi/<service>/<customer> ----

	static void favorites(StubServer s, HttpExchange ex, Map<String, String> q, boolean add) throws IOException {
		JsonObject u = user(s, q);
		if (u == null) {
			status(ex, "The email address or password is not correct.");
			return;
		}
		String mls = q.getOrDefault("mls_number", "");
		boolean listed = false;
		for (JsonElement l : s.data.getAsJsonArray("listings")) {
			listed |= StubServer.str(l.getAsJsonObject(), "mlsNumber").equals(mls)
					&& l.getAsJsonObject().get("mlsId").getAsString().equals(q.get("mls_id"));
		}
		if (!listed) {
			status(ex, "No such listing.");
			return;
		}
		JsonArray favorites = u.getAsJsonArray("favorites");
		for (int i = favorites.size() - 1; i >= 0; i--) {
			if (favorites.get(i).getAsString().equals(mls)) favorites.remove(i);
		}
		if (add) favorites.add(mls);
		status(ex, null);
	}

	/** For propertySearch: false when favorites=1 and the listing is not one of the signed-in user's. */
	static boolean wanted(StubServer s, Map<String, String> q, JsonObject listing) {
		if (!"1".equals(q.get("favorites"))) return true;
		JsonObject u = user(s, q);
		return u != null && u.getAsJsonArray("favorites").contains(listing.get("mlsNumber"));
	}

	/**
	 * For propertySearch: a favourites search lists the user's saved listings whatever their status
	 * or type; a saved search puts its own criteria into q.
	 */
	static void searchCriteria(StubServer s, Map<String, String> q) {
		if ("1".equals(q.get("favorites"))) {
			q.remove("status");
			q.remove("type");
		}
		String id = q.get("savedSearch");
		for (JsonElement u : s.data.getAsJsonArray("users")) {
			if (id == null || !u.getAsJsonObject().has("saved_searches")) continue;
			for (JsonElement e : u.getAsJsonObject().getAsJsonArray("saved_searches")) {
				if (StubServer.str(e.getAsJsonObject(), "id").equals(id)) {
					e.getAsJsonObject().getAsJsonObject("criteria").entrySet().forEach(c -> q.put(c.getKey(), c.getValue().getAsString()));
				}
			}
		}
	}

	static void offices(StubServer s, HttpExchange ex) throws IOException {
		JsonArray answer = new JsonArray();
		for (JsonElement e : s.data.getAsJsonArray("offices")) {
			JsonObject o = e.getAsJsonObject(), out = new JsonObject();
			for (String key : new String[] {"office_id", "office_full_name", "address", "city", "state", "zip", "office_phone", "url"}) {
				out.addProperty(key, StubServer.str(o, key));
			}
			out.addProperty("office_email", StubServer.str(o, "email_address"));
			out.addProperty("lat", o.get("lat").getAsString());
			out.addProperty("lon", o.get("lng").getAsString());
			answer.add(out);
		}
		StubServer.send(ex, 200, "application/json", answer);
	}

	/** Agents (enabled or not: the roster lists every member) matching every criterion given, names and emails by prefix. */
	static void roster(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		JsonArray answer = new JsonArray();
		for (JsonElement e : s.data.getAsJsonArray("agents")) {
			JsonObject a = e.getAsJsonObject(), o = null;
			for (JsonElement oe : s.data.getAsJsonArray("offices")) {
				if (StubServer.str(oe.getAsJsonObject(), "office_id").equals(StubServer.str(a, "office_id"))) o = oe.getAsJsonObject();
			}
			JsonObject r = new JsonObject();
			r.addProperty("agent_id", StubServer.str(a, "agent_id"));
			r.addProperty("first_name", StubServer.str(a, "first_name"));
			r.addProperty("last_name", StubServer.str(a, "last_name"));
			r.addProperty("email_address", StubServer.str(a, "email_address"));
			r.addProperty("phone", StubServer.str(a, "primary_phone"));
			r.addProperty("cell_phone", StubServer.str(a, "cell_phone"));
			r.addProperty("preferred_phone", StubServer.str(a, "primary_phone"));
			r.addProperty("office_id", StubServer.str(a, "office_id"));
			r.addProperty("office_name", StubServer.str(o, "office_full_name"));
			r.addProperty("office_address1", StubServer.str(o, "address"));
			r.addProperty("office_city", StubServer.str(o, "city"));
			r.addProperty("office_state", StubServer.str(o, "state"));
			r.addProperty("office_zip", StubServer.str(o, "zip"));
			r.addProperty("office_phone", StubServer.str(o, "office_phone"));
			boolean match = true;
			for (String key : new String[] {"first_name", "last_name", "office_name", "email_address"}) {
				match &= !q.containsKey(key) || StubServer.str(r, key).toLowerCase().startsWith(q.get(key).toLowerCase());
			}
			for (String key : new String[] {"agent_id", "office_id"}) {
				match &= !q.containsKey(key) || StubServer.str(r, key).equals(q.get(key));
			}
			if (q.containsKey("phone")) {
				String digits = q.get("phone").replaceAll("\\D", "");
				match &= !digits.isEmpty() && (StubServer.str(r, "phone").replaceAll("\\D", "").contains(digits)
						|| StubServer.str(r, "cell_phone").replaceAll("\\D", "").contains(digits));
			}
			if (match) answer.add(r);
		}
		StubServer.send(ex, 200, "application/json", answer);
	}

	/** contactMessage and feedback: kept when they carry a text (and, for contact, a reply address). */
	static void message(StubServer s, HttpExchange ex, Map<String, String> q, String kind) throws IOException {
		if (q.getOrDefault("message", "").trim().isEmpty()
				|| kind.equals("contactMessage") && !q.getOrDefault("email_address", "").contains("@")) {
			StubServer.send(ex, 400, "text/plain", "a message and a reply address are required");
			return;
		}
		keep(s, kind, q);
		StubServer.send(ex, 200, "application/json", "{\"status\":\"success\"}");
	}

	static void deviceRegistration(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		keep(s, "deviceRegistration", q);
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "success");
		answer.addProperty("user_id", q.getOrDefault("user_id", ""));
		StubServer.send(ex, 200, "application/json", answer);
	}

	/** The agent mini-sites, https://&lt;host&gt;/agents/&lt;id&gt; and /offices/&lt;id&gt;: the member's card with its links. */
	static void agentSite(StubServer s, HttpExchange ex, String[] path) throws IOException {
		String kind = path.length == 2 ? path[0] : "";
		for (JsonElement e : s.data.getAsJsonArray(kind.equals("agents") ? "agents" : "offices")) {
			JsonObject o = e.getAsJsonObject();
			if (!kind.isEmpty() && StubServer.str(o, kind.equals("agents") ? "agent_id" : "office_id").equals(path[1])) {
				String html = kind.equals("agents")
						? String.format("<h1>%s %s</h1><p><a href=\"tel:%s\">Call %s</a> <a href=\"mailto:%s\">Email</a></p>"
								+ "<p><a href=\"setagent:?agent_id=%s\">Use %s as my agent</a></p>", StubServer.str(o, "first_name"),
								StubServer.str(o, "last_name"), StubServer.str(o, "primary_phone"), StubServer.str(o, "primary_phone"),
								StubServer.str(o, "email_address"), StubServer.str(o, "agent_id"), StubServer.str(o, "first_name"))
						: String.format("<h1>%s</h1><p>%s, %s</p><p><a href=\"tel:%s\">%s</a></p><p><a href=\"agents:?office_id=%s\">Our agents</a></p>",
								StubServer.str(o, "office_full_name"), StubServer.str(o, "address"), StubServer.str(o, "city"),
								StubServer.str(o, "office_phone"), StubServer.str(o, "office_phone"), StubServer.str(o, "office_id"));
				StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><body>" + html + "</body></html>");
				return;
			}
		}
		StubServer.send(ex, 404, "text/html", "<html><body>Page not found</body></html>");
	}

	/** http://rest.listinghub.example/info/shareapp/&lt;customer&gt;[?agent_id=]: the text a user sends to share the app. */
	static void shareApp(StubServer s, HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
		if (path.length != 3 || !path[1].equals("shareapp") || !path[2].equals(s.data.get("customer").getAsString())) {
			StubServer.send(ex, 404, "text/plain", "no such service");
			return;
		}
		String from = StubServer.str(s.data.getAsJsonArray("offices").get(0).getAsJsonObject(), "office_full_name");
		String link = "https://rest.listingdata.example/pages/app";
		for (JsonElement e : s.data.getAsJsonArray("agents")) {
			JsonObject a = e.getAsJsonObject();
			if (StubServer.str(a, "agent_id").equals(q.get("agent_id")) && "1".equals(StubServer.str(a, "enabled"))) {
				from = StubServer.str(a, "first_name") + " " + StubServer.str(a, "last_name");
				link += "?agent_id=" + q.get("agent_id");
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("message", "Search homes for sale in the " + s.data.get("market").getAsString() + " area with the app from " + from + ": " + link);
		StubServer.send(ex, 200, "application/json", answer);
	}

	// ---- /account/<name>, /pages/<name>, /info/request{info,showing}/<mlsId>/<mlsNumber> ----

	static void page(StubServer s, HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
		if (path[0].equals("pages")) {
			JsonObject pages = s.data.getAsJsonObject("pages");
			if (pages == null || !pages.has(path[1])) {
				StubServer.send(ex, 404, "text/html", "<html><body>Page not found</body></html>");
				return;
			}
			JsonObject page = pages.getAsJsonObject(path[1]);
			StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + StubServer.str(page, "title")
					+ "</title></head><body><h1>" + StubServer.str(page, "title") + "</h1><p>" + StubServer.str(page, "text") + "</p></body></html>");
			return;
		}
		switch (path.length == 2 ? path[1] : path[1] + "/") {
		case "forgotpassword": forgotPassword(s, ex, q); break;
		case "register": register(s, ex, q); break;
		case "savedsearches": savedSearches(s, ex, q); break;
		case "vowrequest": vowRequest(s, ex, q); break;
		case "requestinfo/":
		case "requestshowing/": request(s, ex, path, q); break;
		default: StubServer.send(ex, 404, "text/plain", "no such service");
		}
	}

	private static void forgotPassword(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		for (JsonElement e : s.data.getAsJsonArray("users")) {
			if (StubServer.str(e.getAsJsonObject(), "email").equalsIgnoreCase(q.getOrDefault("email_address", ""))) {
				keep(s, "passwordReset", q);
				StubServer.send(ex, 200, "application/json", "{\"status\":\"success\"}");
				return;
			}
		}
		StubServer.send(ex, 404, "application/json", "{\"status\":\"error\",\"error\":\"No account uses this email address.\"}");
	}

	private static void register(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		String email = q.getOrDefault("email_address", "");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || q.getOrDefault("password", "").length() < 6) {
			status(ex, "A valid email address and a password of at least 6 characters are required.");
			return;
		}
		if ("0".equals(q.get("termsofuse"))) {
			status(ex, "Please accept the terms of use.");
			return;
		}
		for (JsonElement e : s.data.getAsJsonArray("users")) {
			if (StubServer.str(e.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
				status(ex, "An account with this email address already exists.");
				return;
			}
		}
		JsonObject u = new JsonObject();
		u.addProperty("email", email);
		u.addProperty("password", q.get("password"));
		u.addProperty("first_name", q.getOrDefault("first_name", ""));
		u.addProperty("last_name", q.getOrDefault("last_name", ""));
		u.addProperty("agent_id", q.getOrDefault("agent_id", ""));
		u.addProperty("vow_registered", 0);
		u.add("favorites", new JsonArray());
		u.add("saved_searches", new JsonArray());
		s.data.getAsJsonArray("users").add(u);
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "success");
		if (!StubServer.str(u, "agent_id").isEmpty()) answer.addProperty("agent_id", StubServer.str(u, "agent_id"));
		StubServer.send(ex, 200, "application/json", answer);
	}

	private static void savedSearches(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject u = user(s, q);
		if (u == null) {
			StubServer.send(ex, 401, "application/json", "{\"status\":\"error\",\"error\":\"The email address or password is not correct.\"}");
			return;
		}
		JsonArray answer = new JsonArray();
		for (JsonElement e : u.has("saved_searches") ? u.getAsJsonArray("saved_searches") : new JsonArray()) {
			JsonObject search = new JsonObject();
			search.addProperty("id", StubServer.str(e.getAsJsonObject(), "id"));
			search.addProperty("name", StubServer.str(e.getAsJsonObject(), "name"));
			answer.add(search);
		}
		StubServer.send(ex, 200, "application/json", answer);
	}

	/** Registered users get VOW access at once ("success"); it is never granted without an account. */
	private static void vowRequest(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject u = user(s, q);
		if (u == null) {
			status(ex, "The email address or password is not correct.");
			return;
		}
		u.addProperty("vow_registered", 1);
		status(ex, null);
	}

	private static void request(StubServer s, HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
		boolean listed = false;
		for (JsonElement e : s.data.getAsJsonArray("listings")) {
			JsonObject l = e.getAsJsonObject();
			listed |= path.length == 4 && l.get("mlsId").getAsString().equals(path[2]) && StubServer.str(l, "mlsNumber").equals(path[3]);
		}
		if (!listed || !q.getOrDefault("email_address", "").contains("@")) {
			StubServer.send(ex, listed ? 400 : 404, "text/plain", listed ? "an email address is required" : "no such listing");
			return;
		}
		q.put("mls_number", path[3]);
		keep(s, path[1], q);
		StubServer.send(ex, 200, "text/plain", "Thank you, your request was sent.");
	}
}
