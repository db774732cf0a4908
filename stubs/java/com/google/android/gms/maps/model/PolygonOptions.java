// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.PolygonOptions (not served by
// any public registry): the outline and colours of a polygon to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Has none of the geodesic, zIndex, visible or clickable options of the Maps API class.
 */
public final class PolygonOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
	private float strokeWidth = 10f;
	private int strokeColor = 0xff000000;
	private int fillColor = 0;

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions addHole(Iterable<LatLng> hole) {
		List<LatLng> copy = new ArrayList<LatLng>();
		for (LatLng point : hole) {
			copy.add(point);
		}
		holes.add(copy);
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public List<List<LatLng>> getHoles() {
		return holes;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillColor() {
		return fillColor;
	}
}
