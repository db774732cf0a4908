// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.MarkerOptions (not served by
// any public registry): the position and image of a marker to add.
package com.google.android.gms.maps.model;

/**
 * Keeps only the position and icon; the Maps API class also holds a title, a snippet, an anchor
 * and more.
 */
public final class MarkerOptions {

	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
