// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.LatLngBounds (not served by any
// public registry): a rectangle given by its south-west and north-east corners.
package com.google.android.gms.maps.model;

/**
 * Only getCenter is offered here; the real class also has contains, including and a builder.
 */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double east = northeast.longitude >= southwest.longitude ? northeast.longitude : northeast.longitude + 360d;
		return new LatLng((southwest.latitude + northeast.latitude) / 2d, (southwest.longitude + east) / 2d);
	}
}
