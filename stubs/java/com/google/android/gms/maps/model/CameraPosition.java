// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.CameraPosition (not served by
// any public registry): where the camera looks (target at the view centre), its zoom, tilt and bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		// Takes every value unchecked, while the real constructor rejects a null target or a tilt
		// outside 0–90.
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
