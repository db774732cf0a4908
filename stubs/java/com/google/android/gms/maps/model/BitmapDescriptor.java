// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.BitmapDescriptor (not served by
// any public registry): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * getBitmap exists only in this stub; the real descriptor exposes no image.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
