// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.VisibleRegion (not served by
// any public registry): the part of the map the view shows.
package com.google.android.gms.maps.model;

/**
 * Holds only latLngBounds; the Maps API class also has the four corner points.
 */
public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
