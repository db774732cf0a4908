// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.BitmapDescriptorFactory (not
// served by any public registry): makes marker images from bitmaps, and the default red marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}

	public static BitmapDescriptor defaultMarker() {
		// The real default marker is a red pin; this one is a red circle in a 22-pixel square.
		Bitmap bitmap = Bitmap.createBitmap(22, 22, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		new Canvas(bitmap).drawCircle(11f, 11f, 10f, paint);
		return new BitmapDescriptor(bitmap);
	}
}
