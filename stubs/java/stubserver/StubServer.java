/*
 * Loads the data file into one JsonObject that every handler shares, then serves it over HTTPS and
 * HTTP on the loopback interface. Every request goes through handle, which routes on the Host
 * header, with its port stripped, and on the path segments. Query parameters and, for POST,
 * form-body parameters are merged into one map, and a body key overwrites the same query key.
 * userBranding rewrites a user's agent_id in that shared data, so the change lasts as long as the
 * process does. A RuntimeException in any handler becomes a 400 reply carrying the exception text.
 * propertyUpdate replies with length-prefixed frames: the version, the slot count, then one frame
 * per id slot.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app vendor's backend (hosts rest.listingdata.example and listinghost.example):
 * property database updates, listing details and search, consumer login, agents, the startup
 * message and the MLS/office data, all worked out from the data file stubs/backend.json.
 * Listens on 127.0.0.1:443 (TLS, stubs/server.p12) and :80 and dispatches on the Host header.
 * As a process: java -cp target/classes:&lt;gson jar&gt; stubserver.StubServer [data file] (root for ports below 1024).
 */
public final class StubServer {

	private static HttpServer[] running;

	final JsonObject data;

	private StubServer(JsonObject data) {
		this.data = data;
	}

	public static HttpServer[] start(String dataFile, String keystore, char[] pass, int httpsPort, int httpPort) throws Exception {
		JsonObject data;
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(in).getAsJsonObject();
		}
		StubServer backend = new StubServer(data);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, pass);
		}
		// SunJSSE explicitly: inside Robolectric, Conscrypt is provider #1
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Inside Robolectric SunJSSE's static init fails while Conscrypt is provider #1: run it once without
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) Security.removeProvider("Conscrypt");
		try {
			ctx.createSSLEngine();
		} finally {
			if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
		}

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		for (HttpServer s : new HttpServer[] {https, http}) {
			s.createContext("/", backend::handle);
			s.start();
		}
		return new HttpServer[] {https, http};
	}

	/**
	 * Starts the server on 443/80 from the project directory once per JVM (tests call this); a port
	 * already bound means another class loader of this JVM started it.
	 */
	public static synchronized void ensureStarted() throws Exception {
		// Only the first call in a JVM starts the servers. A BindException leaves an empty array,
		// so later calls do not try again.
		if (running == null) {
			try {
				running = start("stubs/backend.json", "stubs/server.p12", "changeit".toCharArray(), 443, 80);
			} catch (java.net.BindException e) {
				running = new HttpServer[0];
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			if (AgentEndpoints.handles(host, path)) {
				AgentEndpoints.handle(this, ex, host, path);
				return;
			}
			if (MlsEndpoints.handles(host, path)) {
				MlsEndpoints.handle(this, ex, host, path);
				return;
			}
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			if (host.equals("listinghost.example") && path.length == 3 && path[1].equals("view")) {
				listingPage(ex, path[2], q);
			} else if (host.equals("rest.listings.example")) {
				ConfigEndpoints.clientResource(ex, path);
			} else if (host.equals("rest.listinghub.example")) {
				ConsumerEndpoints.shareApp(this, ex, path, q);
			} else if (host.equals("demo.agentsite.example")) {
				ConsumerEndpoints.agentSite(this, ex, path);
			} else if (host.equals("maps.googleapis.com")) {
				SearchEndpoints.geocode(this, ex, path, q);
			} else if (host.equals("na.api.inrix.com")) {
				CommuteEndpoints.inrix(ex, path, q);
			} else if (host.equals("api2.walkscore.com")) {
				CommuteEndpoints.walkScore(ex, path, q);
			} else if (host.equals("rest.backend.example") && ex.getRequestURI().getPath().equals("/info/environments")) {
				send(ex, 200, "application/json", data.get("environments"));
			} else if (!host.equals("rest.listingdata.example")) {
				send(ex, 404, "text/plain", "no such service");
			} else if (path.length == 2 && path[0].equals("search")) {
				switch (path[1]) {
				case "suggest": SearchEndpoints.suggest(this, ex, q); break;
				case "boundary": SearchEndpoints.boundary(this, ex, q); break;
				default: send(ex, 404, "text/plain", "no such service");
				}
			} else if (path[0].equals("images") && SearchEndpoints.photo(this, ex, path)) {
				return;
			} else if (path.length == 2 && path[0].equals("info")) {
				switch (path[1]) {
				case "messages": messages(ex, q); break;
				case "mls": mls(ex, q); break;
				case "mlsoffices": mlsOffices(ex, q); break;
				default: send(ex, 404, "text/plain", "no such service");
				}
			} else if (path.length == 2 && (path[0].equals("account") || path[0].equals("pages")) || path.length == 4 && path[0].equals("info")) {
				ConsumerEndpoints.page(this, ex, path, q);
			} else if (path.length != 3 || !path[0].equals("mlsapi")) {
				send(ex, 404, "text/plain", "no such service");
			} else if (!path[2].equals(data.get("customer").getAsString())) {
				send(ex, 404, "text/plain", "unknown customer " + path[2]);
			} else {
				switch (path[1]) {
				case "propertyUpdate": propertyUpdate(ex, q); break;
				case "propertyDetails": propertyDetails(ex, q); break;
				case "propertySearch": propertySearch(ex, q); break;
				case "userLogin": userLogin(ex, q); break;
				case "agents": agents(ex, q); break;
				case "userBranding": userBranding(ex, q); break;
				case "favoritesAdd": ConsumerEndpoints.favorites(this, ex, q, true); break;
				case "favoritesRemove": ConsumerEndpoints.favorites(this, ex, q, false); break;
				case "offices": ConsumerEndpoints.offices(this, ex); break;
				case "roster": ConsumerEndpoints.roster(this, ex, q); break;
				case "contactMessage": ConsumerEndpoints.message(this, ex, q, "contactMessage"); break;
				case "feedback": ConsumerEndpoints.message(this, ex, q, "feedback"); break;
				case "deviceRegistration": ConsumerEndpoints.deviceRegistration(this, ex, q); break;
				default: send(ex, 404, "text/plain", "no such service");
				}
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JsonArray listings() {
		return data.getAsJsonArray("listings");
	}

	static String str(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : "";
	}

	// ---- property database: the frames GeocodeCache stores, one per id ----

	private void propertyUpdate(HttpExchange ex, Map<String, String> q) throws IOException {
		int version = data.get("version").getAsInt();
		int count = Integer.parseInt(q.get("count"));
		int idBits = Integer.parseInt(q.get("idBits"));
		boolean openHouse = "1".equals(q.get("openHouse"));
		boolean featured = "1".equals(q.get("featured"));
		int occupied = 0, checksum = 0;
		Map<Integer, JsonObject> byId = new HashMap<>();
		for (JsonElement e : listings()) {
			int id = e.getAsJsonObject().get("id").getAsInt();
			byId.put(id, e.getAsJsonObject());
			occupied++;
			checksum ^= id;
		}
		checksum &= (1 << idBits) - 1;
		if (count > version || (count == version && (occupied != Integer.parseInt(q.get("occupied"))
				|| checksum != Integer.parseInt(q.get("checksum"))))) {
			send(ex, 409, "text/plain", "database does not match data set " + version + "; rebuild it");
			return;
		}
		int slots = 1 << idBits;
		if ((openHouse ? 1 : 0) + 1 + idBits + (featured ? 1 : 0) + 16 > 24) {
			send(ex, 400, "text/plain", "idBits " + idBits + " leave no room in a 24-bit nature");
			return;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		frame(out, toBytes(version, 4));
		frame(out, toBytes(count == version ? 0 : slots, 4));
		for (int id = 0; id < slots && count != version; id++) {
			JsonObject l = byId.get(id);
			if (l == null) {
				frame(out, toBytes(id, 3));
				continue;
			}
			double lat = l.get("lat").getAsDouble(), lng = l.get("lng").getAsDouble();
			int latFrac = fraction(lat), lngFrac = fraction(lng);
			int cell = ((int) Math.floor(lat) + 90) * 360 + ((int) Math.floor(lng) + 180);
			int key = cell | (latFrac >> 11) << 21 | (lngFrac >> 11) << 16;
			ByteArrayOutputStream rec = new ByteArrayOutputStream();
			rec.write(toBytes(id, 3));
			rec.write(toBytes(key, 4));
			rec.write(toBytes(latFrac, 2));
			rec.write(toBytes(lngFrac, 2));
			rec.write(toBytes(nature(l, idBits, openHouse, featured), 3));
			frame(out, rec.toByteArray());
		}
		send(ex, 200, "application/octet-stream", buf.toByteArray());
	}

	private int nature(JsonObject l, int idBits, boolean openHouse, boolean featured) {
		int nature = 0, shift = 0;
		if (openHouse) nature |= (l.has("openHouse") ? 1 : 0) << shift++;
		nature |= l.get("foreclosure").getAsInt() << shift++;
		nature |= data.getAsJsonObject("statusNumbers").get(str(l, "status")).getAsInt() << shift;
		shift += idBits;
		if (featured) nature |= l.get("featured").getAsInt() << shift++;
		int tail = bucket(l.get("yearBuilt").getAsInt(), 1940, 1960, 1970, 1980, 1990, 2000, 2005)
				| bucket(l.get("sqft").getAsInt(), 500, 1000, 1500, 2000, 2500, 3000, 3500) << 3
				| data.getAsJsonObject("typeNumbers").get(str(l, "type")).getAsInt() << 6
				| bucket((int) l.get("baths").getAsDouble(), 2, 3, 4) << 9
				| bucket(l.get("beds").getAsInt(), 2, 3, 4) << 11
				| bucket(l.get("price").getAsInt(), 100000, 175000, 250000, 375000, 500000, 750000, 1000000) << 13;
		return nature | tail << shift;
	}

	private static int bucket(int value, int... bounds) {
		int i = 0;
		while (i < bounds.length && value >= bounds[i]) i++;
		return i;
	}

	private static int fraction(double coord) {
		return Math.min(65535, (int) Math.floor((coord - Math.floor(coord)) * 65536.0 + 0.5));
	}

	private static byte[] toBytes(int value, int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) b[i] = (byte) (value >>> (8 * (size - 1 - i)));
		return b;
	}

	private static void frame(DataOutputStream out, byte[] frame) throws IOException {
		out.writeInt(frame.length);
		out.write(frame);
	}

	// ---- listings as JSON, in the keys HomeAnnotation reads ----

	private JsonObject toJson(JsonObject l) {
		JsonObject o = new JsonObject();
		o.addProperty("id", l.get("id").getAsInt());
		o.addProperty("lt", l.get("lat").getAsDouble());
		o.addProperty("ln", l.get("lng").getAsDouble());
		o.addProperty("mlsId", l.get("mlsId").getAsInt());
		o.addProperty("mls", str(l, "mlsNumber"));
		o.addProperty("a", str(l, "address"));
		o.addProperty("c", str(l, "city"));
		o.addProperty("s", str(l, "state"));
		o.addProperty("z", str(l, "zip"));
		o.addProperty("b", str(l, "broker"));
		o.addProperty("aid", str(l, "agentId"));
		o.addProperty("lp", l.get("price").getAsInt());
		o.addProperty("br", l.get("beds").getAsInt());
		o.addProperty("ba", l.get("baths").getAsDouble());
		o.addProperty("fsf", l.get("sqft").getAsInt());
		o.addProperty("yb", l.get("yearBuilt").getAsInt());
		o.addProperty("pt", data.getAsJsonObject("typeNumbers").get(str(l, "type")).getAsInt());
		o.addProperty("st", str(l, "status"));
		o.addProperty("ld", str(l, "listDate"));
		o.addProperty("f", l.get("featured").getAsInt());
		o.addProperty("fc", l.get("foreclosure").getAsInt() == 1 ? "Foreclosure" : "");
		o.addProperty("afp", str(l, "status").equals("Sold") || str(l, "type").equals("Rental") ? 0 : 1);
		o.addProperty("iu", str(l, "uid"));
		o.addProperty("ic", l.get("photos").getAsInt());
		o.addProperty("i", l.get("photos").getAsInt() == 0 ? "https://rest.listingdata.example/images/no-photo-available.jpg"
				: "https://rest.listingdata.example/images/" + l.get("mlsId").getAsInt() + "/m/" + str(l, "uid").substring(0, str(l, "uid").length() - 3) + "/" + str(l, "uid") + "-1.jpg");
		o.addProperty("u", "https://listinghost.example/listing/view/" + str(l, "mlsNumber"));
		o.addProperty("eu", "https://listinghost.example/listing/view/" + str(l, "mlsNumber"));
		return o;
	}

	private void propertyDetails(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonArray found = new JsonArray();
		for (String id : q.getOrDefault("ids", "").split(",")) {
			for (JsonElement e : listings()) {
				if (e.getAsJsonObject().get("id").getAsString().equals(id)) found.add(toJson(e.getAsJsonObject()));
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("listings", found);
		send(ex, 200, "application/json", answer);
	}

	private void propertySearch(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonArray matches = search(q);
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		int size = Integer.parseInt(q.getOrDefault("size", String.valueOf(matches.size())));
		JsonArray page = new JsonArray();
		for (int i = start; i < Math.min(matches.size(), start + size); i++) page.add(toJson(matches.get(i).getAsJsonObject()));
		JsonObject answer = new JsonObject();
		answer.addProperty("total", matches.size());
		answer.add("listings", page);
		send(ex, 200, "application/json", answer);
	}

	/** The listings that the search parameters (or the saved search they name) find. */
	JsonArray search(Map<String, String> q) {
		JsonArray matches = new JsonArray();
		ConsumerEndpoints.searchCriteria(this, q);
		for (JsonElement e : listings()) {
			JsonObject l = e.getAsJsonObject();
			double lat = l.get("lat").getAsDouble(), lng = l.get("lng").getAsDouble();
			if (q.containsKey("mls") && !q.get("mls").equals(str(l, "mlsNumber"))) continue;
			if (q.containsKey("agent") && !AgentEndpoints.listedBy(this, q.get("agent"), l)) continue;
			if (q.containsKey("minLat") && (lat < Double.parseDouble(q.get("minLat")) || lat > Double.parseDouble(q.get("maxLat"))
					|| lng < Double.parseDouble(q.get("minLng")) || lng > Double.parseDouble(q.get("maxLng")))) continue;
			if (q.containsKey("cityOrZip") && !q.get("cityOrZip").equalsIgnoreCase(str(l, "city")) && !q.get("cityOrZip").equals(str(l, "zip"))) continue;
			if (q.containsKey("status") && !("," + q.get("status") + ",").contains("," + str(l, "status") + ",")) continue;
			if (q.containsKey("type") && !("," + q.get("type") + ",").contains("," + str(l, "type") + ",")) continue;
			if (q.containsKey("minPrice") && l.get("price").getAsInt() < Integer.parseInt(q.get("minPrice"))) continue;
			if (q.containsKey("maxPrice") && l.get("price").getAsInt() > Integer.parseInt(q.get("maxPrice"))) continue;
			if (q.containsKey("minBeds") && l.get("beds").getAsInt() < Integer.parseInt(q.get("minBeds"))) continue;
			if (q.containsKey("minBaths") && l.get("baths").getAsDouble() < Integer.parseInt(q.get("minBaths"))) continue;
			if (q.containsKey("uids") && !("," + q.get("uids") + ",").contains("," + str(l, "uid") + ",")) continue;
			if (!ConsumerEndpoints.wanted(this, q, l)) continue;
			matches.add(l);
		}
		// the list's sort field (PropertyField names), as the app asks for it and its comparators order it: MlsId puts the
		// app's current MLS first, PropertyStatus follows the brand's status order (else the text), both either way round
		String key = Map.of("Price", "price", "SqrFootage", "sqft", "ListingDate", "listDate", "MlsId", "mlsId", "PropertyStatus", "status").get(q.getOrDefault("sort", ""));
		if (key != null) {
			List<JsonElement> statuses = data.getAsJsonArray("statusSortOrder").asList();
			Comparator<JsonElement> by = key.equals("mlsId") ? Comparator.comparing(e -> !str(e.getAsJsonObject(), key).equals(q.get("currentMls")))
					: key.equals("status") ? Comparator.comparing(e -> e.getAsJsonObject().get(key), (s, t) -> statuses.contains(s) && statuses.contains(t)
							? statuses.indexOf(s) - statuses.indexOf(t) : s.getAsString().compareToIgnoreCase(t.getAsString()))
					: Comparator.comparing(e -> e.getAsJsonObject().get(key).getAsString(),
					key.equals("price") || key.equals("sqft") ? Comparator.comparingDouble(Double::parseDouble) : Comparator.<String>naturalOrder());
			matches.asList().sort("desc".equals(q.get("order")) && !key.equals("mlsId") && !key.equals("status") ? by.reversed() : by);
		}
		return matches;
	}

	/** Where the app writes the travel times to its commute destinations (hidden until it does). */
	private static final String TRAVEL_TIME_SLOTS = "<p id=\"$traveltime\" style=\"display:none\"><span id=\"$traveltime_values_1\"></span>"
			+ "<span id=\"$traveltime_values_2\"></span><span id=\"$traveltime_values_3\"></span></p>";

	/** A listing's page; with editsupport=1 its own agent (agentusername: user name or agent id) gets the edit and photo links. */
	private void listingPage(HttpExchange ex, String mlsNumber, Map<String, String> q) throws IOException {
		for (JsonElement e : listings()) {
			JsonObject l = e.getAsJsonObject();
			if (str(l, "mlsNumber").equals(mlsNumber)) {
				String agentLinks = "1".equals(q.get("editsupport")) && AgentEndpoints.listedBy(this, q.getOrDefault("agentusername", ""), l)
						? "<p><a href=\"edit:" + mlsNumber + "\">Edit listing</a> &middot; <a href=\"photoupload:" + mlsNumber + "\">Listing photos</a></p>" : "";
				send(ex, 200, "text/html; charset=utf-8", String.format("<html><body><h1>%s</h1><p>%s, %s %s</p>"
						+ "<p>$%,d &middot; %d beds &middot; %s baths &middot; %,d sq ft &middot; built %d</p><p>%s &middot; MLS# %s &middot; %s</p>"
						+ agentLinks + TRAVEL_TIME_SLOTS.replace("$", "inrix") + TRAVEL_TIME_SLOTS.replace("$", "walkscore") + "</body></html>",
						str(l, "address"), str(l, "city"), str(l, "state"), str(l, "zip"), l.get("price").getAsInt(), l.get("beds").getAsInt(),
						str(l, "baths"), l.get("sqft").getAsInt(), l.get("yearBuilt").getAsInt(), str(l, "status"), mlsNumber, str(l, "broker")));
				return;
			}
		}
		send(ex, 404, "text/html", "<html><body>Listing not found</body></html>");
	}

	// ---- consumers, agents, messages, MLS ----

	private void userLogin(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject answer = new JsonObject();
		for (JsonElement e : data.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			if (str(u, "email").equalsIgnoreCase(q.getOrDefault("email_address", "")) && str(u, "password").equals(q.get("password"))) {
				answer.addProperty("status", "success");
				answer.addProperty("first_name", str(u, "first_name"));
				answer.addProperty("last_name", str(u, "last_name"));
				if (!str(u, "agent_id").isEmpty()) answer.addProperty("agent_id", str(u, "agent_id"));
				answer.addProperty("vow_registered", u.get("vow_registered").getAsInt());
				JsonArray favorites = new JsonArray();
				for (JsonElement mls : u.getAsJsonArray("favorites")) {
					for (JsonElement l : listings()) {
						if (str(l.getAsJsonObject(), "mlsNumber").equals(mls.getAsString())) {
							JsonObject f = new JsonObject();
							f.addProperty("mls_id", l.getAsJsonObject().get("mlsId").getAsInt());
							f.addProperty("mls_number", mls.getAsString());
							f.addProperty("delta_listing_id", l.getAsJsonObject().get("id").getAsInt());
							favorites.add(f);
						}
					}
				}
				answer.add("favorite_listings", favorites);
				answer.add("favorite_mls_numbers", u.getAsJsonArray("favorites"));
				send(ex, 200, "application/json", answer);
				return;
			}
		}
		answer.addProperty("status", "error");
		answer.addProperty("error", "The email address or password is not correct.");
		send(ex, 200, "application/json", answer);
	}

	/** Ties a consumer to the agent agent_id, or unties it; without an email there is no account to change. */
	private void userBranding(HttpExchange ex, Map<String, String> q) throws IOException {
		String email = q.getOrDefault("email_address", "");
		for (JsonElement e : data.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			if (!email.isEmpty() && str(u, "email").equalsIgnoreCase(email)) {
				if (!str(u, "password").equals(q.get("password"))) break;
				u.addProperty("agent_id", q.getOrDefault("agent_id", ""));
				email = "";
			}
		}
		if (!email.isEmpty()) {
			send(ex, 401, "application/json", "{\"status\":\"error\",\"error\":\"The email address or password is not correct.\"}");
			return;
		}
		send(ex, 200, "application/json", "{\"status\":\"success\"}");
	}

	private JsonObject office(String officeId) {
		for (JsonElement e : data.getAsJsonArray("offices")) {
			if (str(e.getAsJsonObject(), "office_id").equals(officeId)) return e.getAsJsonObject();
		}
		return new JsonObject();
	}

	private void agents(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonArray result = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("agents")) {
			JsonObject a = e.getAsJsonObject().deepCopy();
			if (q.containsKey("agent_id") ? !str(a, "agent_id").equals(q.get("agent_id")) : !"1".equals(str(a, "enabled"))) continue;
			JsonObject o = office(str(a, "office_id"));
			a.addProperty("office_full_name", str(o, "office_full_name"));
			a.addProperty("office_phone", str(o, "office_phone"));
			a.addProperty("city", str(o, "city"));
			a.addProperty("phone", str(a, "primary_phone"));
			result.add(a);
		}
		send(ex, 200, "application/json", result);
	}

	/** The messages of the day (or of the day given as on=yyyy-MM-dd). */
	private void messages(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonArray active = new JsonArray();
		LocalDate today = q.containsKey("on") ? LocalDate.parse(q.get("on")) : LocalDate.now();
		for (JsonElement e : data.getAsJsonArray("messages")) {
			JsonObject m = e.getAsJsonObject();
			if (!today.isBefore(LocalDate.parse(str(m, "from"))) && !today.isAfter(LocalDate.parse(str(m, "until")))) active.add(m);
		}
		JsonObject answer = new JsonObject();
		answer.add("messages", active);
		send(ex, 200, "application/json", answer);
	}

	private void mls(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject answer = new JsonObject();
		for (JsonElement e : data.getAsJsonArray("mls")) {
			JsonObject m = e.getAsJsonObject(), o = new JsonObject();
			o.addProperty("name", str(m, "name"));
			if ("1".equals(q.get("include_mls_details"))) o.addProperty("reciprocity_icon", str(m, "reciprocity_icon"));
			answer.add(m.get("id").getAsString(), o);
		}
		send(ex, 200, "application/json", answer);
	}

	/** Per MLS: the office of the agent named by m&lt;mlsId&gt;, else the office nearest lt/ln, else the first. */
	private void mlsOffices(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonArray answer = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("mls")) {
			int mlsId = e.getAsJsonObject().get("id").getAsInt();
			JsonObject office = data.getAsJsonArray("offices").get(0).getAsJsonObject();
			String agentId = q.getOrDefault("m" + mlsId, "");
			for (JsonElement a : data.getAsJsonArray("agents")) {
				if (str(a.getAsJsonObject(), "agent_id").equals(agentId)) office = office(str(a.getAsJsonObject(), "office_id"));
			}
			if (agentId.isEmpty() && q.containsKey("lt")) {
				double lt = Double.parseDouble(q.get("lt")), ln = Double.parseDouble(q.get("ln")), best = Double.MAX_VALUE;
				for (JsonElement o : data.getAsJsonArray("offices")) {
					JsonObject oo = o.getAsJsonObject();
					double d = Math.hypot(oo.get("lat").getAsDouble() - lt, oo.get("lng").getAsDouble() - ln);
					if (d < best) {
						best = d;
						office = oo;
					}
				}
			}
			JsonObject agent = office.deepCopy();
			agent.remove("lat");
			agent.remove("lng");
			agent.addProperty("agent_id", agentId);
			JsonObject entry = new JsonObject();
			entry.addProperty("mls_id", mlsId);
			entry.add("agent", agent);
			answer.add(entry);
		}
		send(ex, 200, "application/json", answer);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/backend.json", System.getProperty("stub.keystore", "stubs/server.p12"),
				System.getProperty("stub.storepass", "changeit").toCharArray(),
				Integer.getInteger("stub.httpsPort", 443), Integer.getInteger("stub.httpPort", 80));
		System.out.println("StubServer up: https 127.0.0.1:" + Integer.getInteger("stub.httpsPort", 443)
				+ ", http 127.0.0.1:" + Integer.getInteger("stub.httpPort", 80));
	}
}
