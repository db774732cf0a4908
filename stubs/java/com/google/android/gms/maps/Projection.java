// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.Projection (not served by any public
// registry): converts between screen pixels and coordinates for one camera and view size, on a Web Mercator map
// of 256-pixel tiles with the camera target at the view centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	static final double TILE_SIZE = 256d;
	static final double MIN_ZOOM = 2d;
	static final double MAX_ZOOM = 21d;

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	/**
	 * Tilt and bearing are ignored, so points are placed as on a flat, north-up map, unlike the
	 * real projection.
	 */
	public Point toScreenLocation(LatLng location) {
		double x = worldX(location.longitude, camera.zoom) - worldX(camera.target.longitude, camera.zoom);
		double y = worldY(location.latitude, camera.zoom) - worldY(camera.target.latitude, camera.zoom);
		return new Point((int) Math.round(x + width / 2d), (int) Math.round(y + height / 2d));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = worldX(camera.target.longitude, camera.zoom) + point.x - width / 2d;
		double y = worldY(camera.target.latitude, camera.zoom) + point.y - height / 2d;
		return new LatLng(latitude(y, camera.zoom), longitude(x, camera.zoom));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
	}

	static double worldSize(double zoom) {
		return TILE_SIZE * Math.pow(2d, zoom);
	}

	static double worldX(double longitude, double zoom) {
		return (longitude + 180d) / 360d * worldSize(zoom);
	}

	static double worldY(double latitude, double zoom) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return (0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI)) * worldSize(zoom);
	}

	static double longitude(double worldX, double zoom) {
		return worldX / worldSize(zoom) * 360d - 180d;
	}

	static double latitude(double worldY, double zoom) {
		double n = Math.PI - 2d * Math.PI * worldY / worldSize(zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
}
