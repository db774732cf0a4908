package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the vendor backend's MLS-member (agent) API on rest.listingdata.example: agent
 * sign-in with HTTP Basic against the members of stubs/backend.json, the trial/subscription
 * state of each member (unpaid, no trial and none to start, unless a test sets it with
 * {@link #setBilling}), and, for a signed-in member whose subscription or trial is current, the
 * member's contacts, general cart (its tables, and the listing keys of one table), saved searches
 * (and the keys of the listings one finds) and listing photos. Sign-in hands out a session cookie (MRASESSION) that the contact and cart calls must
 * carry; photo calls carry Basic auth. Also the
 * periodic credential check (/account/verifylogin/partner), the owner filter of "My listings"
 * searches, the agent site's expiredTrial/expiredSubscription forms on
 * &lt;shortcode&gt;.agentsite.example, and Matrix's auto e-mail results under /matrix (answered per
 * auto e-mail id: the app's Matrix client keeps no cookies between its requests).
 */
public final class AgentEndpoints {

	private static final int TRIAL_DAYS = 30;

	/** session token -> agent_id */
	private static final Map<String, String> sessions = new ConcurrentHashMap<>();

	/** A member's subscription and trial, as a test sets it. */
	public enum Billing { PAID, SUBSCRIPTION_EXPIRED, TRIAL_AVAILABLE, TRIAL_EXPIRED }

	/** username -> the billing a test set; dates relative to today. Nothing else (data file, start, brand) sets it. */
	private static final Map<String, JsonObject> billing = new ConcurrentHashMap<>();

	private AgentEndpoints() {
	}

	static boolean handles(String host, String[] path) {
		if (host.endsWith(".agentsite.example")) return path.length == 1 && path[0].startsWith("expired");
		if (!host.equals("rest.listingdata.example") || path.length < 3) return false;
		return path[0].equals("mls-update") || (path[0].equals("matrix") && path.length == 5 && path[2].equals("AutoEmails"))
				|| (path[0].equals("account") && path[1].equals("verifylogin") && path[2].equals("partner"))
				|| (path[0].equals("mlsapi") && (path[1].equals("Login") || path[1].equals("beginTrial")
						|| path[1].equals("contacts") || path[1].equals("generalCarts") || path[1].equals("savedSearches")));
	}

	static void handle(StubServer s, HttpExchange ex, String host, String[] path) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(StubServer.params(new String(body, StandardCharsets.UTF_8)));
		if (host.endsWith(".agentsite.example")) {
			notify(s, ex, host.substring(0, host.indexOf('.')), path[0], q);
		} else if (path[0].equals("account")) {
			verifyLogin(s, ex, q);
		} else if (path[0].equals("mls-update")) {
			images(s, ex, path, body);
		} else if (path[0].equals("matrix")) {
			autoEmailResults(s, ex, path);
		} else if (!path[2].equals(s.data.get("customer").getAsString())) {
			StubServer.send(ex, 404, "text/plain", "unknown customer " + path[2]);
		} else if (path[1].equals("Login")) {
			login(s, ex);
		} else if (path[1].equals("beginTrial")) {
			beginTrial(s, ex, q);
		} else {
			JsonObject member = sessionMember(s, ex);
			if (member == null) {
				StubServer.send(ex, 401, "application/json", "{\"status\":\"error\",\"error_message\":\"Please sign in\"}");
			} else if (!entitled(member)) {
				StubServer.send(ex, 402, "application/json", "{\"status\":\"error\",\"error_message\":\"No current subscription or trial\"}");
			} else if (path[1].equals("contacts")) {
				contacts(s, ex, member, path, q);
			} else if (path[1].equals("savedSearches")) {
				savedSearches(s, ex, member, path);
			} else {
				cart(s, ex, member, path, q);
			}
		}
	}

	// ---- members, sign-in, trial and subscription ----

	private static JsonObject member(StubServer s, String user, String password) {
		for (JsonElement e : s.data.getAsJsonArray("members")) {
			JsonObject m = e.getAsJsonObject();
			if ((StubServer.str(m, "username").equalsIgnoreCase(user) || StubServer.str(m, "agent_id").equals(user)
					|| StubServer.str(m, "email").equalsIgnoreCase(user)) && StubServer.str(m, "password").equals(password)) {
				return m;
			}
		}
		return null;
	}

	private static JsonObject basicAuthMember(StubServer s, HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) return null;
		String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon < 0 ? null : member(s, pair.substring(0, colon), pair.substring(colon + 1));
	}

	private static JsonObject sessionMember(StubServer s, HttpExchange ex) {
		String cookies = String.valueOf(ex.getRequestHeaders().get("Cookie"));
		for (String c : cookies.replaceAll("[\\[\\]]", "").split("[;,]\\s*")) {
			if (c.startsWith("MRASESSION=")) {
				String agentId = sessions.get(c.substring(11));
				for (JsonElement e : s.data.getAsJsonArray("members")) {
					if (StubServer.str(e.getAsJsonObject(), "agent_id").equals(agentId)) return e.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/**
	 * Test-only: sets a member's subscription and trial. Tests call it directly (the server runs in
	 * the test JVM); a member with nothing set is unpaid, with no trial and none to start.
	 */
	public static void setBilling(String username, Billing state) {
		JsonObject b = new JsonObject();
		LocalDate today = LocalDate.now();
		switch (state) {
		case PAID: b.addProperty("paying_member", "1"); b.addProperty("subscription_until", today.plusYears(1).toString()); break;
		case SUBSCRIPTION_EXPIRED: b.addProperty("paying_member", "1"); b.addProperty("subscription_until", today.minusDays(1).toString()); break;
		case TRIAL_AVAILABLE: b.addProperty("trial_available", "1"); break;
		case TRIAL_EXPIRED: b.addProperty("trial_started", today.minusDays(TRIAL_DAYS + 1).toString()); break;
		}
		billing.put(username.toLowerCase(), b);
	}

	/** Test-only: forgets what setBilling set (and trials started since), as each test starts. */
	public static void clearBilling() {
		billing.clear();
	}

	private static JsonObject billing(JsonObject m) {
		return billing.getOrDefault(StubServer.str(m, "username").toLowerCase(), new JsonObject());
	}

	private static boolean trialRunning(JsonObject m) {
		JsonObject b = billing(m);
		return b.has("trial_started") && !LocalDate.now().isAfter(LocalDate.parse(StubServer.str(b, "trial_started")).plusDays(TRIAL_DAYS));
	}

	private static boolean subscribed(JsonObject m) {
		JsonObject b = billing(m);
		return b.has("subscription_until") && !LocalDate.now().isAfter(LocalDate.parse(StubServer.str(b, "subscription_until")));
	}

	static boolean entitled(JsonObject m) {
		return "1".equals(StubServer.str(billing(m), "paying_member")) ? subscribed(m) : trialRunning(m);
	}

	private static JsonObject agentOf(StubServer s, JsonObject m) {
		for (JsonElement e : s.data.getAsJsonArray("agents")) {
			if (StubServer.str(e.getAsJsonObject(), "agent_id").equals(StubServer.str(m, "agent_id"))) return e.getAsJsonObject();
		}
		return new JsonObject();
	}

	/** The agent and, in the same answer, the member's trial and subscription state. */
	private static void login(StubServer s, HttpExchange ex) throws IOException {
		JsonObject m = basicAuthMember(s, ex);
		JsonObject answer = new JsonObject();
		if (m == null) {
			answer.addProperty("status", "error");
			answer.addProperty("error_message", "Invalid UserID and/or Password");
			answer.addProperty("AgentID", "0");
			StubServer.send(ex, 200, "application/json", answer);
			return;
		}
		JsonObject agent = agentOf(s, m);
		answer.addProperty("status", "success");
		answer.addProperty("AgentID", StubServer.str(m, "agent_id"));
		answer.addProperty("username", StubServer.str(m, "username"));
		answer.addProperty("FirstName", StubServer.str(agent, "first_name"));
		answer.addProperty("LastName", StubServer.str(agent, "last_name"));
		answer.addProperty("EmailAddress", StubServer.str(m, "email"));
		JsonArray mlsIds = new JsonArray();
		JsonObject mls = new JsonObject();
		mls.addProperty("mls_id", StubServer.str(m, "mls_id"));
		mls.addProperty("mls_agent_id", StubServer.str(m, "agent_id"));
		mlsIds.add(mls);
		answer.add("mls_ids", mlsIds);
		boolean paying = "1".equals(StubServer.str(billing(m), "paying_member"));
		answer.addProperty("PayingMember", paying ? "1" : "0");
		answer.addProperty("Subscription", subscribed(m) ? "1" : "0");
		answer.addProperty("Trial", billing(m).has("trial_started") ? "1" : "0");
		answer.addProperty("TrialExpired", billing(m).has("trial_started") && !trialRunning(m) ? "1" : "0");
		String token = UUID.randomUUID().toString();
		sessions.put(token, StubServer.str(m, "agent_id"));
		ex.getResponseHeaders().add("Set-Cookie", "MRASESSION=" + token + "; Path=/");
		StubServer.send(ex, 200, "application/json", answer);
	}

	/** Starts the trial a test made available to the member; the caller must be signed in as that member. */
	private static void beginTrial(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject m = sessionMember(s, ex);
		if (m == null || !(StubServer.str(m, "username").equalsIgnoreCase(q.getOrDefault("username", ""))
				|| StubServer.str(m, "agent_id").equals(q.get("username")))) {
			StubServer.send(ex, 401, "application/json", "{\"status\":\"error\",\"error_message\":\"Please sign in\"}");
		} else if (!billing(m).has("trial_available")) {
			StubServer.send(ex, 409, "application/json", "{\"status\":\"error\",\"error_message\":\"No trial available for this account\"}");
		} else if (!q.getOrDefault("email_address", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			StubServer.send(ex, 400, "application/json", "{\"status\":\"error\",\"error_message\":\"A valid email address is needed\"}");
		} else {
			billing(m).remove("trial_available");
			billing(m).addProperty("trial_started", LocalDate.now().toString());
			m.addProperty("trial_email", q.get("email_address"));
			StubServer.send(ex, 200, "application/json", "{\"status\":\"success\"}");
		}
	}

	/** The agent site's "tell me how to renew" forms: recorded for the member with that email. */
	private static void notify(StubServer s, HttpExchange ex, String shortCode, String form, Map<String, String> q) throws IOException {
		String email = q.getOrDefault("email", "");
		if (!"POST".equals(ex.getRequestMethod()) || !shortCode.equals(s.data.get("customer").getAsString())
				|| !(form.equals("expiredTrial") || form.equals("expiredSubscription"))) {
			StubServer.send(ex, 404, "text/plain", "no such page");
			return;
		}
		for (JsonElement e : s.data.getAsJsonArray("members")) {
			JsonObject m = e.getAsJsonObject();
			if (StubServer.str(m, "email").equalsIgnoreCase(email) || StubServer.str(m, "trial_email").equalsIgnoreCase(email)) {
				JsonArray requests = m.has("renewal_requests") ? m.getAsJsonArray("renewal_requests") : new JsonArray();
				requests.add(form + " " + LocalDate.now());
				m.add("renewal_requests", requests);
				StubServer.send(ex, 200, "text/html", "<html><body>Thank you, we will contact you at " + email + ".</body></html>");
				return;
			}
		}
		StubServer.send(ex, 404, "text/html", "<html><body>No account uses " + email + ".</body></html>");
	}

	/** The periodic check that the saved agent credentials are still good. */
	private static void verifyLogin(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject m = member(s, q.getOrDefault("email_address", ""), q.getOrDefault("password", ""));
		JsonObject answer = new JsonObject();
		answer.addProperty("status", m != null && entitled(m) ? "success" : "error");
		answer.addProperty("AgentID", m == null ? "0" : StubServer.str(m, "agent_id"));
		if (m == null) answer.addProperty("error_message", "Invalid UserID and/or Password");
		StubServer.send(ex, 200, "application/json", answer);
	}

	/** For propertySearch's "My listings": the listing's agent is the member with that username, or that agent id. */
	static boolean listedBy(StubServer s, String agent, JsonObject listing) {
		String agentId = StubServer.str(listing, "agentId");
		for (JsonElement e : s.data.getAsJsonArray("members")) {
			if (StubServer.str(e.getAsJsonObject(), "username").equalsIgnoreCase(agent)) return StubServer.str(e.getAsJsonObject(), "agent_id").equals(agentId);
		}
		return agentId.equals(agent);
	}

	// ---- contacts ----

	private static JsonObject contactJson(JsonObject c) {
		JsonObject o = new JsonObject();
		o.addProperty("ID", c.get("ID").getAsInt());
		for (String key : new String[] {"FirstName", "LastName", "Email", "PhoneHome", "PhoneOffice", "PhoneMobile"}) {
			o.addProperty(key, StubServer.str(c, key));
		}
		return o;
	}

	private static void contacts(StubServer s, HttpExchange ex, JsonObject m, String[] path, Map<String, String> q) throws IOException {
		JsonArray all = s.data.getAsJsonArray("contacts");
		String agentId = StubServer.str(m, "agent_id");
		String op = path.length > 3 ? path[3] : "";
		if (op.equals("index")) {
			JsonArray mine = new JsonArray();
			for (JsonElement e : all) {
				if (StubServer.str(e.getAsJsonObject(), "agent_id").equals(agentId)) mine.add(contactJson(e.getAsJsonObject()));
			}
			JsonObject answer = new JsonObject();
			answer.add("Contacts", mine);
			StubServer.send(ex, 200, "application/json", answer);
			return;
		}
		JsonObject contact = null;
		if (op.equals("add") && "POST".equals(ex.getRequestMethod())) {
			int next = 1;
			for (JsonElement e : all) next = Math.max(next, e.getAsJsonObject().get("ID").getAsInt() + 1);
			contact = new JsonObject();
			contact.addProperty("ID", next);
			contact.addProperty("agent_id", agentId);
			contact.add("SavedSearches", new JsonArray());
			contact.add("AutoEmails", new JsonArray());
		} else if ((op.equals("details") || op.equals("update")) && path.length == 5) {
			for (JsonElement e : all) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("ID").getAsString().equals(path[4]) && StubServer.str(c, "agent_id").equals(agentId)) contact = c;
			}
			if (contact == null) {
				StubServer.send(ex, 404, "application/json", "{\"status\":\"error\",\"error_message\":\"No such contact\"}");
				return;
			}
		} else {
			StubServer.send(ex, 404, "text/plain", "no such service");
			return;
		}
		if (!op.equals("details")) {
			if (q.getOrDefault("FirstName", "").isEmpty() && q.getOrDefault("LastName", "").isEmpty()) {
				StubServer.send(ex, 400, "application/json", "{\"status\":\"error\",\"error_message\":\"A contact needs a name\"}");
				return;
			}
			for (String key : new String[] {"FirstName", "LastName", "Email", "PhoneHome", "PhoneOffice", "PhoneMobile"}) {
				contact.addProperty(key, q.getOrDefault(key, ""));
			}
			if (op.equals("add")) all.add(contact);
		}
		JsonObject c = contactJson(contact);
		c.add("SavedSearches", contact.has("SavedSearches") ? contact.get("SavedSearches") : new JsonArray());
		JsonArray autoEmails = new JsonArray();
		for (JsonElement e : s.data.getAsJsonArray("autoEmails")) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("contact_id").getAsInt() == contact.get("ID").getAsInt()) {
				JsonObject item = new JsonObject();
				item.addProperty("ID", StubServer.str(a, "ID"));
				item.addProperty("Subject", StubServer.str(a, "Subject"));
				autoEmails.add(item);
			}
		}
		c.add("AutoEmails", autoEmails);
		JsonObject answer = new JsonObject();
		answer.add("Contact", c);
		StubServer.send(ex, 200, "application/json", answer);
	}

	// ---- Matrix (mraMatrixApiRoot = https://rest.listingdata.example/matrix): the listings an auto e-mail sends ----

	private static void autoEmailResults(StubServer s, HttpExchange ex, String[] path) throws IOException {
		for (JsonElement e : s.data.getAsJsonArray("autoEmails")) {
			JsonObject a = e.getAsJsonObject();
			if (!path[1].equals("v2") || !path[3].equals("Results") || !StubServer.str(a, "ID").equals(path[4])) continue;
			JsonObject c = a.getAsJsonObject("criteria");
			JsonArray keys = new JsonArray();
			for (JsonElement le : s.data.getAsJsonArray("listings")) {
				JsonObject l = le.getAsJsonObject();
				if (c.has("type") && !StubServer.str(c, "type").equals(StubServer.str(l, "type"))) continue;
				if (c.has("status") && !StubServer.str(c, "status").equals(StubServer.str(l, "status"))) continue;
				if (c.has("maxPrice") && l.get("price").getAsInt() > c.get("maxPrice").getAsInt()) continue;
				if (c.has("minBeds") && l.get("beds").getAsInt() < c.get("minBeds").getAsInt()) continue;
				keys.add(StubServer.str(l, "uid"));
			}
			JsonObject answer = new JsonObject();
			answer.add("ListingKeys", keys);
			StubServer.send(ex, 200, "application/json", answer);
			return;
		}
		StubServer.send(ex, 404, "application/json", "{\"Error\":{\"ErrorCode\":\"NOT_FOUND\",\"ErrorNumber\":404,\"Message\":\"No such auto email\"}}");
	}

	// ---- the member's general cart: listing keys (the listings' uids), counted per MLS table ----

	private static final Map<String, String> TABLES = Map.of("SingleFamily", "RES", "MultiFamily", "MUL", "Land", "LND", "Commercial", "COM");

	private static JsonObject listing(StubServer s, String field, String value) {
		for (JsonElement e : s.data.getAsJsonArray("listings")) {
			if (StubServer.str(e.getAsJsonObject(), field).equals(value)) return e.getAsJsonObject();
		}
		return null;
	}

	private static void cart(StubServer s, HttpExchange ex, JsonObject m, String[] path, Map<String, String> q) throws IOException {
		JsonArray cart = m.has("cart") ? m.getAsJsonArray("cart") : new JsonArray();
		m.add("cart", cart);
		String op = path.length == 4 || path.length == 5 ? path[3] : "";
		if (op.equals("contents") && path.length == 5) {
			JsonArray keys = new JsonArray();
			for (JsonElement key : cart) {
				JsonObject l = listing(s, "uid", key.getAsString());
				if (TABLES.getOrDefault(StubServer.str(l, "type"), StubServer.str(l, "type")).equals(path[4])) keys.add(key);
			}
			StubServer.send(ex, 200, "application/json", keys);
		} else if (op.equals("contents")) {
			Map<String, JsonObject> tables = new java.util.LinkedHashMap<>();
			for (JsonElement key : cart) {
				JsonObject l = listing(s, "uid", key.getAsString());
				String table = TABLES.getOrDefault(StubServer.str(l, "type"), StubServer.str(l, "type"));
				JsonObject t = tables.computeIfAbsent(table, k -> new JsonObject());
				t.addProperty("TableID", table);
				t.addProperty("TableName", table);
				t.addProperty("TotalInCart", (t.has("TotalInCart") ? t.get("TotalInCart").getAsInt() : 0) + 1);
			}
			JsonArray carts = new JsonArray();
			tables.values().forEach(carts::add);
			JsonObject answer = new JsonObject();
			answer.add("Carts", carts);
			StubServer.send(ex, 200, "application/json", answer);
		} else if (op.equals("add") && "POST".equals(ex.getRequestMethod())) {
			String key = q.getOrDefault("ListingKey", "");
			if (listing(s, "uid", key) == null) {
				StubServer.send(ex, 404, "application/json", "{\"status\":\"error\",\"error_message\":\"No such listing\"}");
				return;
			}
			if (!cart.contains(new com.google.gson.JsonPrimitive(key))) cart.add(key);
			StubServer.send(ex, 200, "application/json", "{\"status\":\"success\"}");
		} else {
			StubServer.send(ex, 404, "text/plain", "no such service");
		}
	}

	/** The member's saved searches (index), or the keys of the listings one of them finds in the data now (results/&lt;id&gt;). */
	private static void savedSearches(StubServer s, HttpExchange ex, JsonObject m, String[] path) throws IOException {
		boolean index = path.length == 4 && path[3].equals("index"), results = path.length == 5 && path[3].equals("results");
		if (!index && !results) {
			StubServer.send(ex, 404, "text/plain", "no such service");
			return;
		}
		JsonArray answer = new JsonArray();
		for (JsonElement e : m.has("saved_searches") ? m.getAsJsonArray("saved_searches") : new JsonArray()) {
			JsonObject search = e.getAsJsonObject();
			if (index) {
				JsonObject out = new JsonObject();
				out.addProperty("id", StubServer.str(search, "id"));
				out.addProperty("name", StubServer.str(search, "name"));
				answer.add(out);
			} else if (StubServer.str(search, "id").equals(path[4])) {
				Map<String, String> q = new HashMap<>();
				search.getAsJsonObject("criteria").entrySet().forEach(c -> q.put(c.getKey(), c.getValue().getAsString()));
				for (JsonElement l : s.search(q)) answer.add(StubServer.str(l.getAsJsonObject(), "uid"));
			}
		}
		StubServer.send(ex, 200, "application/json", answer);
	}

	// ---- photos of the member's own listings: /mls-update/images[-add|-update|-delete]/brand/mls/key ----

	private static void images(StubServer s, HttpExchange ex, String[] path, byte[] body) throws IOException {
		JsonObject m = basicAuthMember(s, ex);
		JsonObject l = path.length == 5 ? listing(s, "mlsNumber", path[4]) : null;
		if (m == null) {
			StubServer.send(ex, 401, "application/json", "{\"success\":false,\"error-messages\":[\"Please sign in\"]}");
			return;
		}
		if (l == null) {
			StubServer.send(ex, 404, "application/json", "{\"success\":false,\"error-messages\":[\"No such listing\"]}");
			return;
		}
		if (!entitled(m) || !StubServer.str(l, "agentId").equals(StubServer.str(m, "agent_id"))) {
			StubServer.send(ex, 403, "application/json", "{\"success\":false,\"error-messages\":[\"You can only change photos of your own listings\"]}");
			return;
		}
		JsonArray photos = photoList(l);
		switch (path[1]) {
		case "images":
			JsonObject answer = new JsonObject();
			answer.add("images", photos);
			StubServer.send(ex, 200, "application/json", answer);
			return;
		case "images-add":
			String text = new String(body, StandardCharsets.ISO_8859_1);
			if (!text.contains("name=\"file\"") || !text.contains("image/jpg")) {
				StubServer.send(ex, 400, "application/json", "{\"success\":false,\"error-messages\":[\"No image file was sent\"]}");
				return;
			}
			int n = 1;
			for (JsonElement e : photos) {
				String id = StubServer.str(e.getAsJsonObject(), "id");
				n = Math.max(n, Integer.parseInt(id.substring(id.lastIndexOf('-') + 1)) + 1);
			}
			JsonObject p = new JsonObject();
			p.addProperty("id", StubServer.str(l, "uid") + "-" + n);
			p.addProperty("url", "https://rest.listingdata.example/images/uploads/" + StubServer.str(l, "uid") + "-" + n + ".jpg");
			p.addProperty("title", part(text, "title"));
			p.addProperty("description", part(text, "description"));
			photos.add(p);
			l.addProperty("photos", photos.size());
			StubServer.send(ex, 200, "application/json", "{\"success\":true}");
			return;
		case "images-update":
		case "images-delete":
			JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			for (int i = 0; i < photos.size(); i++) {
				JsonObject photo = photos.get(i).getAsJsonObject();
				if (StubServer.str(photo, "id").equals(StubServer.str(req, "id"))) {
					if (path[1].equals("images-delete")) {
						photos.remove(i);
						l.addProperty("photos", photos.size());
					} else {
						photo.addProperty("title", StubServer.str(req, "title"));
						photo.addProperty("description", StubServer.str(req, "description"));
					}
					StubServer.send(ex, 200, "application/json", "{\"success\":true}");
					return;
				}
			}
			StubServer.send(ex, 404, "application/json", "{\"success\":false,\"error-messages\":[\"No such photo\"]}");
			return;
		default:
			StubServer.send(ex, 404, "text/plain", "no such service");
		}
	}

	/** The listing's photos, made once from its photo count; this API's and Spark's photo calls change the same list. */
	static JsonArray photoList(JsonObject l) {
		if (!l.has("photoList")) {
			JsonArray list = new JsonArray();
			for (int i = 1; i <= l.get("photos").getAsInt(); i++) {
				JsonObject p = new JsonObject();
				p.addProperty("id", StubServer.str(l, "uid") + "-" + i);
				p.addProperty("url", "https://rest.listingdata.example/images/" + l.get("mlsId").getAsInt() + "/l/"
						+ StubServer.str(l, "uid").substring(0, StubServer.str(l, "uid").length() - 2) + "/" + StubServer.str(l, "uid") + "-" + i + ".jpg");
				p.addProperty("title", "Photo " + i);
				p.addProperty("description", "");
				list.add(p);
			}
			l.add("photoList", list);
		}
		return l.getAsJsonArray("photoList");
	}

	/** The value of a text part of a multipart/form-data body. */
	private static String part(String body, String name) {
		int at = body.indexOf("name=\"" + name + "\"");
		if (at < 0) return "";
		int start = body.indexOf("\r\n\r\n", at) + 4;
		return new String(body.substring(start, body.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
}
