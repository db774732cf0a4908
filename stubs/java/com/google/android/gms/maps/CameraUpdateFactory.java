// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.CameraUpdateFactory (not served by
// any public registry): the camera moves MarkerMapFragment asks for, on a Web Mercator map of 256-pixel tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only these four moves exist here; the real factory also has zoomIn, zoomOut, zoomTo,
 * newLatLngZoom and newCameraPosition.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int viewWidth, int viewHeight) {
				return new CameraPosition(latLng, camera.zoom, camera.tilt, camera.bearing);
			}
		};
	}

	public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int viewWidth, int viewHeight) {
				Projection projection = new Projection(camera, viewWidth, viewHeight);
				LatLng target = projection.fromScreenLocation(new Point(Math.round(viewWidth / 2f + xPixel), Math.round(viewHeight / 2f + yPixel)));
				return new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
			}
		};
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int viewWidth, int viewHeight) {
				if (viewWidth == 0 || viewHeight == 0) {
					throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
				}
				return fit(bounds, viewWidth, viewHeight, padding);
			}
		};
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int viewWidth, int viewHeight) {
				return fit(bounds, width, height, padding);
			}
		};
	}

	/** The greatest zoom at which the bounds fit inside width x height less the padding, centred. */
	static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
		double west = Projection.worldX(bounds.southwest.longitude, 0);
		double east = Projection.worldX(bounds.northeast.longitude, 0);
		if (east < west) {
			east += Projection.TILE_SIZE;
		}
		double north = Projection.worldY(bounds.northeast.latitude, 0);
		double south = Projection.worldY(bounds.southwest.latitude, 0);

		// Zoom is held to 2–21 whatever the place or map type, while the real map's limits vary
		// with both.
		double zoom = Projection.MAX_ZOOM;
		if (east - west > 0) {
			zoom = Math.min(zoom, log2((width - 2 * padding) / (east - west)));
		}
		if (south - north > 0) {
			zoom = Math.min(zoom, log2((height - 2 * padding) / (south - north)));
		}
		zoom = Math.max(Projection.MIN_ZOOM, zoom);

		LatLng center = new LatLng(Projection.latitude((north + south) / 2d, 0), Projection.longitude((west + east) / 2d, 0));
		return new CameraPosition(center, (float) zoom, 0f, 0f);
	}

	private static double log2(double value) {
		return Math.log(Math.max(value, 1d)) / Math.log(2d);
	}
}
