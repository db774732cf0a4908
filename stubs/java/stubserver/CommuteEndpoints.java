package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the commute-time services: INRIX traffic (na.api.inrix.com/Traffic/Inrix.ashx,
 * actions GetSecurityToken, GetDriveTimePolygons, FindRoute; XML) and Walk Score travel time
 * (api2.walkscore.com/api/v1/traveltime_polygon/json and /traveltime/json; JSON). The reachable
 * area is a circle of speed x time around the origin (40 km/h by car, 25 km/h in rush hour or
 * congestion, 20 by transit, 15 by bike, 5 on foot); a travel time is the great-circle distance
 * over the same speed. INRIX answers only to a token it issued (valid 20 minutes); Walk Score only
 * to a request carrying an API key.
 */
final class CommuteEndpoints {

	private static final double EARTH_KM = 6371.0;
	private static final Map<String, OffsetDateTime> TOKENS = new ConcurrentHashMap<>();

	private CommuteEndpoints() {
	}

	private static double speedKmh(String mode, boolean congested) {
		switch (mode) {
		case "drive": return congested ? 25 : 40;
		case "transit": return 20;
		case "bike": return 15;
		case "walk": return 5;
		default: throw new IllegalArgumentException("unknown mode " + mode);
		}
	}

	/** Parses "lat,lng" or "lat|lng". */
	private static double[] point(String value) {
		String[] parts = value.split("[,|]");
		return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
	}

	private static double distanceKm(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_KM * Math.asin(Math.sqrt(h));
	}

	/** The ring of 36 points (closed) at radiusKm around the origin, as {lat, lng} pairs. */
	private static double[][] circle(double[] origin, double radiusKm) {
		double[][] ring = new double[37][];
		double dLat = Math.toDegrees(radiusKm / EARTH_KM);
		double dLng = dLat / Math.cos(Math.toRadians(origin[0]));
		for (int i = 0; i <= 36; i++) {
			double a = Math.toRadians(i * 10 % 360);
			ring[i] = new double[] {origin[0] + dLat * Math.sin(a), origin[1] + dLng * Math.cos(a)};
		}
		return ring;
	}

	private static boolean rushHour(int hour) {
		return (hour >= 7 && hour < 9) || (hour >= 16 && hour < 18);
	}

	// ---- INRIX ----

	static void inrix(HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
		if (!String.join("/", path).equals("Traffic/Inrix.ashx")) {
			StubServer.send(ex, 404, "text/plain", "no such service");
			return;
		}
		String action = q.getOrDefault("action", "");
		if (action.equals("GetSecurityToken")) {
			if (q.getOrDefault("VendorID", "").isEmpty() || q.getOrDefault("ConsumerID", "").isEmpty()) {
				inrixError(ex, 401, action, "VendorID and ConsumerID are required");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "") + "|" + q.get("ConsumerID");
			OffsetDateTime expiry = OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(20).withNano(0);
			TOKENS.put(token, expiry);
			StubServer.send(ex, 200, "text/xml", "<Inrix docType=\"GetSecurityToken\" statusId=\"0\"><AuthResponse><AuthToken expiry=\""
					+ expiry.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + "Z\">" + token + "</AuthToken></AuthResponse></Inrix>");
			return;
		}
		OffsetDateTime expiry = TOKENS.get(q.getOrDefault("Token", ""));
		if (expiry == null || expiry.isBefore(OffsetDateTime.now(ZoneOffset.UTC))) {
			inrixError(ex, 401, action, "Invalid or expired token");
			return;
		}
		if (action.equals("GetDriveTimePolygons")) {
			double[] centre = point(q.get("Center"));
			int minutes = Integer.parseInt(q.get("duration"));
			LocalDateTime at = LocalDateTime.parse(q.get("DateTime").replaceFirst("Z$", ""));
			double[][] ring = circle(centre, speedKmh("drive", rushHour(at.getHour())) * minutes / 60.0);
			StringBuilder pos = new StringBuilder();
			for (double[] p : ring) {
				pos.append(pos.length() > 0 ? " " : "").append(String.format("%.6f %.6f", p[0], p[1]));
			}
			StubServer.send(ex, 200, "text/xml", "<Inrix docType=\"GetDriveTimePolygons\" statusId=\"0\"><DriveTimePolygons><DriveTime duration=\""
					+ minutes + "\"><Polygon><exterior><LinearRing><posList>" + pos + "</posList></LinearRing></exterior></Polygon></DriveTime></DriveTimePolygons></Inrix>");
		} else if (action.equals("FindRoute")) {
			double[] from = point(q.get("WP_1")), to = point(q.get("WP_2"));
			// Unlike a real route, which follows the roads, this is the straight great-circle
			// distance at one flat speed, so totalDistance never exceeds what a road route of the
			// same trip would report. Rush hour here comes from this server's own clock, not from
			// anything in the request.
			double km = distanceKm(from, to);
			long minutes = Math.round(km / speedKmh("drive", rushHour(LocalDateTime.now().getHour())) * 60);
			StubServer.send(ex, 200, "text/xml", String.format("<Inrix docType=\"FindRoute\" statusId=\"0\"><Trip><Routes><Route id=\"1\" "
					+ "travelTimeMinutes=\"%d\" totalDistance=\"%.1f\"/></Routes></Trip></Inrix>", minutes, km / 1.609344));
		} else {
			inrixError(ex, 400, action, "Unknown action");
		}
	}

	private static void inrixError(HttpExchange ex, int status, String action, String message) throws IOException {
		StubServer.send(ex, status, "text/xml", "<Inrix docType=\"" + action + "\" statusId=\"" + status + "\" statusText=\"" + message + "\"/>");
	}

	// ---- Walk Score ----

	static void walkScore(HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
		String service = String.join("/", path);
		if (!service.equals("api/v1/traveltime_polygon/json") && !service.equals("api/v1/traveltime/json")) {
			StubServer.send(ex, 404, "text/plain", "no such service");
			return;
		}
		JsonObject answer = new JsonObject();
		// Any non-empty wsapikey passes here. The real service also answers status 40 to a key it
		// never issued.
		if (q.getOrDefault("wsapikey", "").isEmpty()) {
			answer.addProperty("status", 40);
			StubServer.send(ex, 200, "application/json", answer);
			return;
		}
		double[] origin;
		try {
			origin = point(q.get("origin"));
		} catch (RuntimeException e) {
			answer.addProperty("status", 30);
			StubServer.send(ex, 200, "application/json", answer);
			return;
		}
		String mode = q.getOrDefault("mode", "walk");
		double speed = speedKmh(mode, "YES".equals(q.get("congestion")));
		JsonObject response = new JsonObject();
		if (service.equals("api/v1/traveltime_polygon/json")) {
			int minutes = Integer.parseInt(q.get("time"));
			JsonArray ring = new JsonArray();
			// The reachable area is an exact circle in this stub, whereas a real travel-time
			// polygon follows the street or transit network and comes out irregular.
			for (double[] p : circle(origin, speed * minutes / 60.0)) {
				JsonArray lngLat = new JsonArray();
				lngLat.add(p[1]);
				lngLat.add(p[0]);
				ring.add(lngLat);
			}
			JsonArray polygon = new JsonArray();
			polygon.add(ring);
			JsonArray coordinates = new JsonArray();
			coordinates.add(polygon);
			JsonObject geometry = new JsonObject();
			geometry.addProperty("type", "MultiPolygon");
			geometry.add("coordinates", coordinates);
			response.add("geometry", geometry);
			response.addProperty("mode", mode);
			response.addProperty("time", minutes);
		} else {
			double km = distanceKm(origin, point(q.get("destination")));
			JsonObject travel = new JsonObject();
			travel.addProperty("mode", mode);
			travel.addProperty("seconds", Math.round(km / speed * 3600));
			travel.addProperty("distance", Math.round(km * 1000));
			JsonArray times = new JsonArray();
			times.add(travel);
			JsonObject result = new JsonObject();
			result.add("travel_times", times);
			JsonArray results = new JsonArray();
			results.add(result);
			response.add("results", results);
		}
		answer.addProperty("status", 1);
		answer.add("response", response);
		StubServer.send(ex, 200, "application/json", answer);
	}
}
