// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.CameraUpdate (not served by any
// public registry): a camera move, worked out against the map's current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	abstract CameraPosition apply(CameraPosition camera, int viewWidth, int viewHeight);
}
