/*
 * Turns GeoJSON text into boundary polygons. readPolygons parses the text and collect walks the
 * object tree recursively, gathering the ring lists of every Polygon and MultiPolygon member into
 * one flat list. parsePolygons converts each outer ring into a CoordinateRegionPolygon, while
 * extractCoordinates writes the gathered ring lists back out as a single geometry. Both give null
 * for null or malformed input instead of throwing.
 */
package com.aldevex.maps;

import android.util.Log;

import com.aldevex.search.CoordinateRegionPolygon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads area boundaries from GeoJSON: a FeatureCollection, a Feature or a bare geometry, whose
 * geometries are Polygons, MultiPolygons or GeometryCollections of them. Positions are
 * [longitude, latitude]. The search filters by outer rings only, so holes are left out.
 */
public final class GeoJsonParser {

	private static final String logTag = GeoJsonParser.class.getSimpleName();

	private GeoJsonParser() {
	}

	/**
	 * One polygon per outer ring, or null when the text is not GeoJSON.
	 */
	public static List<CoordinateRegionPolygon> parsePolygons(String geoJson) {
		List<JSONArray> polygons = readPolygons(geoJson);
		if (polygons == null) {
			return null;
		}
		List<CoordinateRegionPolygon> result = new ArrayList<CoordinateRegionPolygon>(polygons.size());
		try {
			for (JSONArray rings : polygons) {
				// Only ring 0, the outer boundary, is read; e.g. a polygon with a hole yields one
				// CoordinateRegionPolygon of its outer ring. An empty ring list throws here,
				// making the whole result null.
				JSONArray outer = rings.getJSONArray(0);
				CoordinateRegionPolygon polygon = new CoordinateRegionPolygon(outer.length());
				for (int i = 0; i < outer.length(); i++) {
					JSONArray position = outer.getJSONArray(i);
					// GeoJSON stores [longitude, latitude], so index 1 is passed first; e.g.
					// [-79.4, 43.7] is added as 43.7, -79.4.
					polygon.addPoint(position.getDouble(1), position.getDouble(0));
				}
				result.add(polygon);
			}
		} catch (JSONException e) {
			Log.e(logTag, "Invalid polygon coordinates", e);
			// One bad position discards every polygon, not only the faulty one.
			return null;
		}
		return result;
	}

	/**
	 * The boundary as one GeoJSON geometry, a Polygon or, for several, a MultiPolygon, as kept
	 * with the search criteria; null when the text is not GeoJSON.
	 */
	public static String extractCoordinates(String geoJson) {
		List<JSONArray> polygons = readPolygons(geoJson);
		if (polygons == null) {
			return null;
		}
		try {
			JSONObject geometry = new JSONObject();
			// Unlike parsePolygons, inner rings are kept because whole ring lists are copied. An
			// empty list, e.g. a FeatureCollection with no polygons, also takes the else branch
			// and gives a MultiPolygon with empty coordinates.
			if (polygons.size() == 1) {
				geometry.put("type", "Polygon");
				geometry.put("coordinates", polygons.get(0));
			} else {
				geometry.put("type", "MultiPolygon");
				geometry.put("coordinates", new JSONArray(polygons));
			}
			return geometry.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** The ring lists of every polygon in the document. */
	private static List<JSONArray> readPolygons(String geoJson) {
		if (geoJson == null) {
			return null;
		}
		try {
			List<JSONArray> polygons = new ArrayList<JSONArray>();
			// The top level must be a JSON object; a bare array or non-JSON text throws and yields
			// null.
			collect(new JSONObject(geoJson), polygons);
			return polygons;
		} catch (JSONException e) {
			Log.e(logTag, "Invalid GeoJSON", e);
			return null;
		}
	}

	private static void collect(JSONObject object, List<JSONArray> polygons) throws JSONException {
		// optString gives "" when type is missing, so untyped objects and other geometries such as
		// Point or LineString are skipped silently.
		String type = object.optString("type");
		if ("FeatureCollection".equals(type)) {
			JSONArray features = object.getJSONArray("features");
			for (int i = 0; i < features.length(); i++) {
				collect(features.getJSONObject(i), polygons);
			}
		} else if ("Feature".equals(type)) {
			// A Feature whose geometry is null contributes nothing instead of failing.
			if (!object.isNull("geometry")) {
				collect(object.getJSONObject("geometry"), polygons);
			}
		} else if ("GeometryCollection".equals(type)) {
			JSONArray geometries = object.getJSONArray("geometries");
			for (int i = 0; i < geometries.length(); i++) {
				collect(geometries.getJSONObject(i), polygons);
			}
		} else if ("Polygon".equals(type)) {
			// Ring arrays are kept unchecked; bad positions only surface when parsePolygons reads
			// them.
			polygons.add(object.getJSONArray("coordinates"));
		} else if ("MultiPolygon".equals(type)) {
			JSONArray coordinates = object.getJSONArray("coordinates");
			for (int i = 0; i < coordinates.length(); i++) {
				// Each MultiPolygon member is one polygon's ring list, so a MultiPolygon of three
				// polygons adds three entries.
				polygons.add(coordinates.getJSONArray(i));
			}
		}
	}
}
