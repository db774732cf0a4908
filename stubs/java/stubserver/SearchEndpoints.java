/*
 * Answers the search-side requests from the listings, offices and areas in the shared data of the
 * given StubServer, writing each reply through StubServer.send. suggest matches the query against
 * addresses, MLS numbers, city/state and zip places and area names, bolding the matched text.
 * boundary returns an area's outline as a GeoJSON polygon. photo draws a house picture for any
 * photo number the listing has, and returns false on unmatched paths. geocode answers listing and
 * office street addresses, else the centre of listings in the named city or zip.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stands in for the search helpers the app calls beside the listing search: the vendor's type-ahead
 * suggestions and area boundaries (rest.listingdata.example/search/suggest, /search/boundary), the
 * listing photos (rest.listingdata.example/images/&lt;mlsId&gt;/&lt;size&gt;/&lt;dir&gt;/&lt;uid&gt;-&lt;n&gt;.jpg)
 * and Google's geocoding web service (maps.googleapis.com/maps/api/geocode/json), all worked out
 * from the listings, offices and areas of stubs/backend.json.
 */
final class SearchEndpoints {

	private SearchEndpoints() {
	}

	private static boolean contains(String text, String part) {
		return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	private static String bold(String text, String part) {
		int at = text.toLowerCase(Locale.ROOT).indexOf(part.toLowerCase(Locale.ROOT));
		return text.substring(0, at) + "<b>" + text.substring(at, at + part.length()) + "</b>" + text.substring(at + part.length());
	}

	/** The centre of the listings whose city or zip is the place, or null when none is. */
	private static double[] centre(StubServer s, String place) {
		double lat = 0, lng = 0;
		int n = 0;
		for (JsonElement e : s.data.getAsJsonArray("listings")) {
			JsonObject l = e.getAsJsonObject();
			if (place.equalsIgnoreCase(StubServer.str(l, "city")) || place.equals(StubServer.str(l, "zip"))) {
				lat += l.get("lat").getAsDouble();
				lng += l.get("lng").getAsDouble();
				n++;
			}
		}
		return n == 0 ? null : new double[] {lat / n, lng / n};
	}

	/** GET /search/suggest?v=3&amp;q=: listings by address or MLS#, cities and zips to centre at, areas to search within. */
	static void suggest(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		String text = q.getOrDefault("q", "").trim();
		JsonArray results = new JsonArray();
		Set<String> places = new LinkedHashSet<>();
		for (JsonElement e : s.data.getAsJsonArray("listings")) {
			JsonObject l = e.getAsJsonObject();
			String address = StubServer.str(l, "address"), mls = StubServer.str(l, "mlsNumber");
			String where = StubServer.str(l, "city") + ", " + StubServer.str(l, "state") + " " + StubServer.str(l, "zip");
			if (contains(address, text) || mls.startsWith(text)) {
				JsonObject o = new JsonObject();
				o.addProperty("type", "LISTING");
				o.addProperty("display", contains(address, text) ? bold(address, text) + ", " + where : "MLS# " + bold(mls, text) + " " + address);
				o.addProperty("mls", mls);
				o.addProperty("mlsId", l.get("mlsId").getAsInt());
				o.addProperty("status", StubServer.str(l, "status"));
				o.addProperty("lt", l.get("lat").getAsDouble());
				o.addProperty("ln", l.get("lng").getAsDouble());
				o.addProperty("listingUrl", "https://listinghost.example/listing/view/" + mls);
				results.add(o);
			}
			for (String place : new String[] {StubServer.str(l, "city") + ", " + StubServer.str(l, "state"), StubServer.str(l, "zip")}) {
				if (place.toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT))) places.add(place);
			}
		}
		for (String place : places) {
			double[] c = centre(s, place.replaceFirst(", [A-Z]{2}$", ""));
			JsonObject o = new JsonObject();
			o.addProperty("type", "CENTER_AT");
			o.addProperty("display", bold(place, text));
			o.addProperty("lt", c[0]);
			o.addProperty("ln", c[1]);
			results.add(o);
		}
		for (JsonElement e : s.data.getAsJsonArray("areas")) {
			JsonObject a = e.getAsJsonObject();
			if (contains(StubServer.str(a, "name"), text)) {
				JsonObject o = new JsonObject();
				o.addProperty("type", "BOUNDED_SEARCH");
				o.addProperty("display", "Search in " + bold(StubServer.str(a, "name"), text) + ", " + StubServer.str(a, "city"));
				o.addProperty("icon", "HOOD");
				o.addProperty("url", "https://rest.listingdata.example/search/boundary?name="
						+ URLEncoder.encode(StubServer.str(a, "name"), StandardCharsets.UTF_8));
				results.add(o);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		StubServer.send(ex, 200, "application/json", answer);
	}

	/** GET /search/boundary?name=: the area's outline as a GeoJSON Feature ([lng, lat] positions). */
	static void boundary(StubServer s, HttpExchange ex, Map<String, String> q) throws IOException {
		for (JsonElement e : s.data.getAsJsonArray("areas")) {
			JsonObject a = e.getAsJsonObject();
			if (StubServer.str(a, "name").equals(q.get("name"))) {
				JsonObject geometry = new JsonObject(), feature = new JsonObject(), props = new JsonObject();
				JsonArray rings = new JsonArray();
				rings.add(a.getAsJsonArray("outline"));
				geometry.addProperty("type", "Polygon");
				geometry.add("coordinates", rings);
				props.addProperty("name", StubServer.str(a, "name"));
				feature.addProperty("type", "Feature");
				feature.add("properties", props);
				feature.add("geometry", geometry);
				StubServer.send(ex, 200, "application/json", feature);
				return;
			}
		}
		StubServer.send(ex, 404, "text/plain", "no such area");
	}

	/** GET /images/&lt;mlsId&gt;/&lt;size&gt;/&lt;dir&gt;/&lt;uid&gt;-&lt;n&gt;.jpg: photo n of the listing, as many as it has. */
	static boolean photo(StubServer s, HttpExchange ex, String[] path) throws IOException {
		if (path.length != 5 || !path[4].matches(".+-\\d+\\.jpg")) return false;
		String uid = path[4].substring(0, path[4].lastIndexOf('-'));
		int n = Integer.parseInt(path[4].substring(uid.length() + 1, path[4].length() - 4));
		for (JsonElement e : s.data.getAsJsonArray("listings")) {
			JsonObject l = e.getAsJsonObject();
			if (StubServer.str(l, "uid").equals(uid) && path[1].equals(l.get("mlsId").getAsString()) && n >= 1 && n <= l.get("photos").getAsInt()) {
				int width = path[2].startsWith("s") ? 160 : path[2].startsWith("m") ? 320 : 640;
				BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(new Color(Color.HSBtoRGB((uid.hashCode() % 360) / 360f + n / 12f, 0.35f, 0.85f)));
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.setColor(new Color(0x5D4037));
				int w = image.getWidth(), h = image.getHeight();
				g.fillPolygon(new int[] {w / 4, w / 2, w * 3 / 4}, new int[] {h / 2, h / 5, h / 2}, 3);
				g.fillRect(w / 3, h / 2, w / 3, h * 3 / 10);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", out);
				StubServer.send(ex, 200, "image/jpeg", out.toByteArray());
				return true;
			}
		}
		StubServer.send(ex, 404, "text/plain", "no such photo");
		return true;
	}

	/**
	 * Each result holds only formatted_address and geometry.location, whereas the real Geocoding
	 * API also gives address_components, place_id, types and a viewport.
	 */
	private static JsonObject result(String formatted, double lat, double lng) {
		JsonObject location = new JsonObject(), geometry = new JsonObject(), r = new JsonObject();
		location.addProperty("lat", lat);
		location.addProperty("lng", lng);
		geometry.add("location", location);
		r.addProperty("formatted_address", formatted);
		r.add("geometry", geometry);
		return r;
	}

	/**
	 * GET maps.googleapis.com/maps/api/geocode/json?address=[&amp;components=administrative_area:ST]: the
	 * listings and offices whose street address starts the query, else the city or zip it names.
	 */
	static void geocode(StubServer s, HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
		if (!String.join("/", path).equals("maps/api/geocode/json")) {
			StubServer.send(ex, 404, "text/plain", "no such service");
			return;
		}
		String query = q.getOrDefault("address", "").trim();
		String state = q.getOrDefault("components", "").replaceFirst("^administrative_area:", "");
		String street = query.split(",")[0].trim();
		JsonArray results = new JsonArray();
		JsonArray places = new JsonArray();
		places.addAll(s.data.getAsJsonArray("listings"));
		places.addAll(s.data.getAsJsonArray("offices"));
		for (JsonElement e : places) {
			JsonObject p = e.getAsJsonObject();
			if (!street.isEmpty() && StubServer.str(p, "address").equalsIgnoreCase(street) && (state.isEmpty() || state.equals(StubServer.str(p, "state")))
					&& (street.equals(query) || contains(query, StubServer.str(p, "city")) || query.contains(StubServer.str(p, "zip")))) {
				results.add(result(StubServer.str(p, "address") + ", " + StubServer.str(p, "city") + ", " + StubServer.str(p, "state") + " "
						+ StubServer.str(p, "zip") + ", USA", p.get("lat").getAsDouble(), p.get("lng").getAsDouble()));
			}
		}
		if (results.size() == 0) {
			String place = street.replaceFirst("(?i),?\\s*(MN|Minnesota)$", "");
			double[] c = centre(s, place);
			if (c != null && (state.isEmpty() || state.equals("MN"))) {
				results.add(result(place.matches("\\d{5}") ? "Minnesota " + place + ", USA" : capitalised(place) + ", MN, USA", c[0], c[1]));
			}
		}
		JsonObject answer = new JsonObject();
		// Like the real Geocoding API, an empty answer gets ZERO_RESULTS, but this stub ignores
		// the key parameter and never answers REQUEST_DENIED.
		answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
		answer.add("results", results);
		StubServer.send(ex, 200, "application/json", answer);
	}

	private static String capitalised(String place) {
		StringBuilder b = new StringBuilder();
		for (String word : place.toLowerCase(Locale.ROOT).split(" ")) {
			b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return b.toString();
	}
}
