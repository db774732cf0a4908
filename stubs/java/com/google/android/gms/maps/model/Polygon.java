// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.Polygon (not served by any
// public registry): a polygon held by the map stand-in.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Polygon {

	private final PolygonOptions options;
	private final List<Polygon> owner;
	private final View view;

	/**
	 * Polygons can be built directly here, while the Maps API has no public constructor and hands
	 * them out only through GoogleMap.addPolygon.
	 */
	public Polygon(PolygonOptions options, List<Polygon> owner, View view) {
		this.options = options;
		this.owner = owner;
		this.view = view;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public List<List<LatLng>> getHoles() {
		return options.getHoles();
	}

	public float getStrokeWidth() {
		return options.getStrokeWidth();
	}

	public int getStrokeColor() {
		return options.getStrokeColor();
	}

	public int getFillColor() {
		return options.getFillColor();
	}

	public void remove() {
		owner.remove(this);
		view.invalidate();
	}
}
