package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Spark platform (FBS Spark API) that an MLS offers its members: the OAuth 2
 * sign-in page on sparkplatform.com (the members of stubs/backend.json, by username or agent id
 * and password) and, on sparkapi.com/v1, the code-for-token grant, the signed-in member's account
 * and the listings of stubs/backend.json (Id = the listing's uid, StandardFields), whose ListPrice
 * the listing's own agent changes with PATCH, and whose photos (/listings/&lt;Id&gt;/photos) that agent
 * lists, adds, changes, removes and reorders. Answers come in Spark's {"D":{...}} envelope; calls
 * without a current token get 401. Also the vendor's Touch Base page (mraTouchbaseUrl) on
 * rest.listingdata.example/pages/touchbase?mls=&amp;agentusername=: the listing with the member's contacts
 * to send it to, for a member whose subscription or trial is current (as the contacts are).
 */
final class MlsEndpoints {

	/** authorization code -> agent_id, used once */
	private static final Map<String, String> codes = new ConcurrentHashMap<>();
	/** access token -> agent_id */
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();

	private MlsEndpoints() {
	}

	static boolean handles(String host, String[] path) {
		return host.equals("sparkapi.com") || host.equals("sparkplatform.com")
				|| host.equals("rest.listingdata.example") && path.length == 2 && path[0].equals("pages") && path[1].equals("touchbase");
	}

	static void handle(StubServer s, HttpExchange ex, String host, String[] path) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		if (host.equals("rest.listingdata.example")) {
			touchBase(s, ex, q);
			return;
		}
		if (host.equals("sparkplatform.com")) {
			if (path.length == 1 && path[0].equals("oauth2")) {
				authorize(s, ex, q, body);
			} else {
				StubServer.send(ex, 404, "text/plain", "no such page");
			}
			return;
		}
		if (path.length < 2 || !path[0].equals("v1")) {
			error(ex, 404, 1100, "No such resource");
		} else if (path.length == 3 && path[1].equals("oauth2") && path[2].equals("grant") && "POST".equals(ex.getRequestMethod())) {
			grant(ex, body);
		} else {
			JsonObject member = tokenMember(s, ex);
			if (member == null) {
				error(ex, 401, 1000, "Invalid Token");
			} else if (path.length == 3 && path[1].equals("my") && path[2].equals("account")) {
				account(s, ex, member);
			} else if (path.length == 3 && path[1].equals("listings")) {
				listing(s, ex, member, path[2], body);
			} else if ((path.length == 4 || path.length == 5) && path[1].equals("listings") && path[3].equals("photos")) {
				photos(s, ex, member, path, body);
			} else {
				error(ex, 404, 1100, "No such resource");
			}
		}
	}

	/** The listing and the contacts of the member named by agentusername; unknown members get the sign-in note, unpaid ones a refusal. */
	private static void touchBase(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject m = null;
		for (JsonElement e : s.data.getAsJsonArray("members")) {
			if (StubServer.str(e.getAsJsonObject(), "username").equalsIgnoreCase(q.getOrDefault("agentusername", ""))) m = e.getAsJsonObject();
		}
		JsonObject l = null;
		for (JsonElement e : s.data.getAsJsonArray("listings")) {
			if (StubServer.str(e.getAsJsonObject(), "mlsNumber").equals(q.get("mls"))) l = e.getAsJsonObject();
		}
		if (m == null) {
			StubServer.send(ex, 403, "text/html; charset=utf-8", "<html><body><p>Sign in as an MLS member to use Touch Base.</p></body></html>");
			return;
		}
		if (!AgentEndpoints.entitled(m)) {
			StubServer.send(ex, 402, "text/html; charset=utf-8", "<html><body><p>No current subscription or trial.</p></body></html>");
			return;
		}
		if (l == null) {
			StubServer.send(ex, 404, "text/html; charset=utf-8", "<html><body><p>Listing not found</p></body></html>");
			return;
		}
		StringBuilder page = new StringBuilder(String.format("<html><head><title>Touch Base</title></head><body><h1>%s, %s</h1><p>$%,d &middot; MLS# %s</p><ul>",
				StubServer.str(l, "address"), StubServer.str(l, "city"), l.get("price").getAsInt(), StubServer.str(l, "mlsNumber")));
		for (JsonElement e : s.data.getAsJsonArray("contacts")) {
			JsonObject c = e.getAsJsonObject();
			if (StubServer.str(c, "agent_id").equals(StubServer.str(m, "agent_id"))) {
				page.append(String.format("<li>%s %s &lt;%s&gt;</li>", StubServer.str(c, "FirstName"), StubServer.str(c, "LastName"), StubServer.str(c, "Email")));
			}
		}
		StubServer.send(ex, 200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString());
	}

	/**
	 * A listing's photos, for its own agent: GET lists them, POST adds the one sent (Picture in
	 * base64), PUT sends the new order; PUT or DELETE on photos/&lt;Id&gt; changes (Name, Caption) or removes one.
	 */
	private static void photos(StubServer s, HttpExchange ex, JsonObject m, String[] path, String body) throws IOException {
		JsonObject l = null;
		for (JsonElement e : s.data.getAsJsonArray("listings")) {
			if (StubServer.str(e.getAsJsonObject(), "uid").equals(path[2])) l = e.getAsJsonObject();
		}
		if (l == null) {
			error(ex, 404, 1100, "No such listing");
			return;
		}
		if (!StubServer.str(l, "agentId").equals(StubServer.str(m, "agent_id"))) {
			error(ex, 403, 1500, "You can only change photos of your own listings");
			return;
		}
		JsonArray photos = AgentEndpoints.photoList(l);
		String method = ex.getRequestMethod();
		JsonObject photo = null;
		for (JsonElement e : photos) {
			if (path.length == 5 && StubServer.str(e.getAsJsonObject(), "id").equals(path[4])) photo = e.getAsJsonObject();
		}
		if (path.length == 5 && photo == null) {
			error(ex, 404, 1100, "No such photo");
			return;
		}
		JsonArray sent = method.equals("POST") || method.equals("PUT")
				? JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("D").getAsJsonArray("Photos") : new JsonArray();
		if (path.length == 4 && method.equals("GET")) {
			JsonElement[] items = new JsonElement[photos.size()];
			for (int i = 0; i < items.length; i++) {
				JsonObject p = photos.get(i).getAsJsonObject(), item = new JsonObject();
				item.addProperty("Id", StubServer.str(p, "id"));
				item.addProperty("Name", StubServer.str(p, "title"));
				item.addProperty("Caption", StubServer.str(p, "description"));
				// The same url goes under all three sizes here, while the real API serves a
				// differently sized image under each of these names.
				for (String size : new String[] {"UriThumb", "Uri300", "UriLarge"}) item.addProperty(size, StubServer.str(p, "url"));
				items[i] = item;
			}
			results(ex, items);
			return;
		} else if (path.length == 4 && method.equals("POST") && sent.size() == 1) {
			JsonObject p = sent.get(0).getAsJsonObject();
			// The decoded picture is only tested for being empty, and its bytes are not kept. The
			// real API stores the uploaded image.
			if (java.util.Base64.getDecoder().decode(StubServer.str(p, "Picture")).length == 0) {
				error(ex, 400, 1050, "No picture was sent");
				return;
			}
			int n = 1;
			for (JsonElement e : photos) {
				String id = StubServer.str(e.getAsJsonObject(), "id");
				n = Math.max(n, Integer.parseInt(id.substring(id.lastIndexOf('-') + 1)) + 1);
			}
			photo = new JsonObject();
			photo.addProperty("id", StubServer.str(l, "uid") + "-" + n);
			photo.addProperty("url", "https://rest.listingdata.example/images/uploads/" + StubServer.str(l, "uid") + "-" + n + ".jpg");
			photos.add(photo);
		} else if (path.length == 4 && method.equals("PUT")) {
			JsonArray order = new JsonArray();
			for (JsonElement id : sent) {
				for (JsonElement e : photos) {
					if (StubServer.str(e.getAsJsonObject(), "id").equals(StubServer.str(id.getAsJsonObject(), "Id")) && !order.contains(e)) order.add(e);
				}
			}
			if (order.size() != photos.size()) {
				error(ex, 400, 1050, "Photos must name each photo of the listing once");
				return;
			}
			for (int i = 0; i < order.size(); i++) photos.set(i, order.get(i));
		} else if (path.length == 5 && method.equals("DELETE")) {
			photos.remove(photo);
			photo = null;
		} else if (!(path.length == 5 && method.equals("PUT") && sent.size() == 1)) {
			error(ex, 405, 1100, "Method not allowed");
			return;
		}
		if (photo != null) {
			photo.addProperty("title", StubServer.str(sent.get(0).getAsJsonObject(), "Name"));
			photo.addProperty("description", StubServer.str(sent.get(0).getAsJsonObject(), "Caption"));
		}
		l.addProperty("photos", photos.size());
		results(ex);
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		JsonObject d = new JsonObject();
		d.addProperty("Success", false);
		d.addProperty("Code", code);
		d.addProperty("Message", message);
		JsonObject answer = new JsonObject();
		answer.add("D", d);
		StubServer.send(ex, status, "application/json", answer);
	}

	private static void results(HttpExchange ex, JsonElement... items) throws IOException {
		JsonArray results = new JsonArray();
		for (JsonElement item : items) results.add(item);
		JsonObject d = new JsonObject();
		d.addProperty("Success", true);
		d.add("Results", results);
		JsonObject answer = new JsonObject();
		answer.add("D", d);
		StubServer.send(ex, 200, "application/json", answer);
	}

	private static JsonObject member(StubServer s, String agentId) {
		for (JsonElement e : s.data.getAsJsonArray("members")) {
			if (StubServer.str(e.getAsJsonObject(), "agent_id").equals(agentId)) return e.getAsJsonObject();
		}
		return null;
	}

	private static JsonObject tokenMember(StubServer s, HttpExchange ex) {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String agentId = auth.startsWith("OAuth ") ? tokens.get(auth.substring(6).trim()) : null;
		return agentId == null ? null : member(s, agentId);
	}

	/** The sign-in page; posting a member's credentials redirects to redirect_uri with a code. */
	private static void authorize(StubServer s, HttpExchange ex, Map<String, String> q, String body) throws IOException {
		String redirect = q.getOrDefault("redirect_uri", "");
		// client_id and state are ignored here, and state is not echoed in the redirect. An OAuth
		// 2 server checks the client and returns any state it was sent.
		if (!"code".equals(q.get("response_type")) || redirect.isEmpty()) {
			StubServer.send(ex, 400, "text/html", "<html><body>response_type=code and redirect_uri are needed</body></html>");
			return;
		}
		if (!"POST".equals(ex.getRequestMethod())) {
			StubServer.send(ex, 200, "text/html", "<html><body><form method=\"post\"><input name=\"username\"/>"
					+ "<input name=\"password\" type=\"password\"/><input type=\"submit\" value=\"Log in\"/></form></body></html>");
			return;
		}
		Map<String, String> form = StubServer.params(body);
		for (JsonElement e : s.data.getAsJsonArray("members")) {
			JsonObject m = e.getAsJsonObject();
			if ((StubServer.str(m, "username").equalsIgnoreCase(form.getOrDefault("username", ""))
					|| StubServer.str(m, "agent_id").equals(form.get("username"))) && StubServer.str(m, "password").equals(form.get("password"))) {
				String code = UUID.randomUUID().toString();
				codes.put(code, StubServer.str(m, "agent_id"));
				ex.getResponseHeaders().set("Location", redirect + "?code=" + code);
				StubServer.send(ex, 302, "text/html", "");
				return;
			}
		}
		ex.getResponseHeaders().set("Location", redirect + "?error=" + URLEncoder.encode("access_denied", StandardCharsets.UTF_8));
		StubServer.send(ex, 302, "text/html", "");
	}

	private static void grant(HttpExchange ex, String body) throws IOException {
		JsonObject grant = JsonParser.parseString(body).getAsJsonObject();
		// Any caller holding a code gets a token, since no client_id, client_secret or
		// redirect_uri is checked. Only the authorization_code grant is taken, so the
		// refresh_token issued below, which is never stored, cannot be used here as it could on an
		// OAuth 2 server.
		String agentId = "authorization_code".equals(StubServer.str(grant, "grant_type")) ? codes.remove(StubServer.str(grant, "code")) : null;
		JsonObject answer = new JsonObject();
		if (agentId == null) {
			answer.addProperty("error", "invalid_grant");
			answer.addProperty("error_description", "The authorization code is not valid");
			StubServer.send(ex, 400, "application/json", answer);
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, agentId);
		answer.addProperty("access_token", token);
		answer.addProperty("refresh_token", UUID.randomUUID().toString());
		// Neither codes nor tokens expire in this stub: a code stays valid until it is used, and
		// tokenMember looks only in the map, so this 86400 is reported but never enforced. An
		// OAuth 2 server rejects a token once expires_in seconds have passed.
		answer.addProperty("expires_in", 86400);
		StubServer.send(ex, 200, "application/json", answer);
	}

	private static void account(StubServer s, HttpExchange ex, JsonObject m) throws IOException {
		JsonObject agent = new JsonObject();
		for (JsonElement e : s.data.getAsJsonArray("agents")) {
			if (StubServer.str(e.getAsJsonObject(), "agent_id").equals(StubServer.str(m, "agent_id"))) agent = e.getAsJsonObject();
		}
		JsonObject email = new JsonObject();
		email.addProperty("Address", StubServer.str(m, "email"));
		email.addProperty("Primary", true);
		JsonArray emails = new JsonArray();
		emails.add(email);
		JsonObject account = new JsonObject();
		account.addProperty("Id", StubServer.str(m, "agent_id"));
		account.addProperty("Name", StubServer.str(agent, "first_name") + " " + StubServer.str(agent, "last_name"));
		account.add("Emails", emails);
		results(ex, account);
	}

	/** GET one listing; PATCH {"D":{"ListPrice":…}} by the listing's agent changes its price. */
	private static void listing(StubServer s, HttpExchange ex, JsonObject m, String id, String body) throws IOException {
		JsonObject l = null;
		for (JsonElement e : s.data.getAsJsonArray("listings")) {
			if (StubServer.str(e.getAsJsonObject(), "uid").equals(id)) l = e.getAsJsonObject();
		}
		if (l == null) {
			error(ex, 404, 1100, "No such listing");
			return;
		}
		if ("PATCH".equals(ex.getRequestMethod())) {
			if (!StubServer.str(l, "agentId").equals(StubServer.str(m, "agent_id"))) {
				error(ex, 403, 1500, "You can only edit your own listings");
				return;
			}
			JsonObject d = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("D");
			double price = 0;
			try {
				price = Double.parseDouble(StubServer.str(d, "ListPrice"));
			} catch (NumberFormatException e) {
			}
			if (price <= 0) {
				error(ex, 400, 1050, "ListPrice must be a positive number");
				return;
			}
			l.addProperty("price", (int) price);
		} else if (!"GET".equals(ex.getRequestMethod())) {
			error(ex, 405, 1100, "Method not allowed");
			return;
		}
		JsonObject fields = new JsonObject();
		fields.addProperty("ListingKey", StubServer.str(l, "uid"));
		fields.addProperty("ListingId", StubServer.str(l, "mlsNumber"));
		fields.addProperty("ListPrice", l.get("price").getAsInt());
		fields.addProperty("MlsStatus", StubServer.str(l, "status"));
		fields.addProperty("PublicRemarks", StubServer.str(l, "remarks"));
		fields.addProperty("UnparsedAddress", StubServer.str(l, "address") + ", " + StubServer.str(l, "city") + ", " + StubServer.str(l, "state"));
		fields.addProperty("ListAgentId", StubServer.str(l, "agentId"));
		JsonObject listing = new JsonObject();
		listing.addProperty("Id", StubServer.str(l, "uid"));
		listing.add("StandardFields", fields);
		results(ex, listing);
	}
}
