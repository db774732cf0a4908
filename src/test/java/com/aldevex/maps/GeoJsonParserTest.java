/*
 * Checks that GeoJsonParser turns GeoJSON polygons into CoordinateRegionPolygon regions for
 * location tests. A Polygon yields only its outer ring, and a MultiPolygon yields one region per
 * polygon. It also checks that extractCoordinates returns the geometry object with every ring
 * kept. Text that is not GeoJSON gives null from both methods.
 */
package com.aldevex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldevex.search.CoordinateRegionPolygon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoJsonParserTest {

	/**
	 * The rings are closed, so the first position is repeated at the end. SQUARE spans longitude
	 * -93.3 to -93.2 and latitude 44.9 to 45.0.
	 */
	private static final String SQUARE = "[[-93.3,44.9],[-93.2,44.9],[-93.2,45.0],[-93.3,45.0],[-93.3,44.9]]";
	/**
	 * This ring lies wholly inside SQUARE and serves as the polygon's hole.
	 */
	private static final String HOLE = "[[-93.26,44.94],[-93.24,44.94],[-93.24,44.96],[-93.26,44.94]]";
	/**
	 * This ring lies well north-east of SQUARE, with no overlap, so each test point below falls in
	 * at most one region.
	 */
	private static final String FAR_SQUARE = "[[-92.1,46.7],[-92.0,46.7],[-92.0,46.8],[-92.1,46.7]]";

	@Test
	public void aPolygonFeatureBecomesOneRegionOfItsOuterRing() throws Exception {
		String geoJson = "{\"type\":\"Feature\",\"properties\":{\"name\":\"Downtown\"},"
				+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[" + SQUARE + "," + HOLE + "]}}";

		List<CoordinateRegionPolygon> polygons = GeoJsonParser.parsePolygons(geoJson);

		assertEquals(1, polygons.size());
		CoordinateRegionPolygon square = polygons.get(0);
		// Five points: the four corners plus the closing repeat.
		assertEquals(5, square.size());
		// positions are [longitude, latitude]
		assertEquals(44.9, square.getPoint(0).getLatitude(), 0);
		assertEquals(-93.3, square.getPoint(0).getLongitude(), 0);
		// the search keeps listings inside the outer ring, the hole included
		assertTrue(square.containsPoint(44.95, -93.25));
		// Longitude -93.35 lies west of the square's -93.3 edge.
		assertFalse(square.containsPoint(44.95, -93.35));

		JSONObject geometry = new JSONObject(GeoJsonParser.extractCoordinates(geoJson));
		assertEquals("Polygon", geometry.getString("type"));
		// Two rings here show that extractCoordinates keeps the hole that parsePolygons dropped.
		assertEquals(2, geometry.getJSONArray("coordinates").length());
	}

	@Test
	public void aMultiPolygonBecomesOneRegionPerPolygon() throws Exception {
		String geoJson = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":"
				+ "{\"type\":\"MultiPolygon\",\"coordinates\":[[" + SQUARE + "],[" + FAR_SQUARE + "]]}}]}";

		// The geometry is found inside the FeatureCollection's features array.
		List<CoordinateRegionPolygon> polygons = GeoJsonParser.parsePolygons(geoJson);

		assertEquals(2, polygons.size());
		assertTrue(CoordinateRegionPolygon.isLocationInPolygonList(polygons, 44.95, -93.25));
		assertTrue(CoordinateRegionPolygon.isLocationInPolygonList(polygons, 46.71, -92.01));
		// The point 45.5, -92.5 lies between the two squares, so neither region contains it.
		assertFalse(CoordinateRegionPolygon.isLocationInPolygonList(polygons, 45.5, -92.5));

		JSONObject geometry = new JSONObject(GeoJsonParser.extractCoordinates(geoJson));
		assertEquals("MultiPolygon", geometry.getString("type"));
		assertEquals(2, geometry.getJSONArray("coordinates").length());
	}

	@Test
	public void textThatIsNotGeoJsonGivesNoPolygons() {
		// Unparsable text returns null, not an empty list, so callers must check for null.
		assertNull(GeoJsonParser.parsePolygons("<html>Not found</html>"));
		assertNull(GeoJsonParser.extractCoordinates("<html>Not found</html>"));
	}
}
