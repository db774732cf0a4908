// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.MapView (not served by any public
// registry). A plain view holding one GoogleMap stand-in: it keeps the camera across onSaveInstanceState/onCreate,
// draws the polygons (with their holes) and marker images over a blank background (no tiles), scrolls the camera
// on a drag and reports taps on markers and on the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging;

	public MapView(Context context) {
		super(context);
		map = new GoogleMap(this);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setBackgroundColor(0xffe5e3df);
	}

	/**
	 * Always returns the map here, while the real, deprecated getMap can return null until the map
	 * is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(STATE_CAMERA) : null;
		if (camera != null) {
			map.setCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3], (float) camera[4]));
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = map.getCameraPosition();
		outState.putDoubleArray(STATE_CAMERA, new double[] { camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing });
	}

	/**
	 * These lifecycle calls do nothing here, while the real view depends on the host forwarding
	 * them.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the visible region changed with the size
		map.setCamera(map.getCameraPosition());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Projection projection = map.getProjection();
		for (Polygon polygon : map.polygons) {
			Path path = new Path();
			// holes are drawn as further rings, which the even-odd rule leaves unfilled
			path.setFillType(Path.FillType.EVEN_ODD);
			List<List<LatLng>> rings = new ArrayList<List<LatLng>>(polygon.getHoles());
			rings.add(0, polygon.getPoints());
			for (List<LatLng> ring : rings) {
				boolean first = true;
				for (LatLng point : ring) {
					Point p = projection.toScreenLocation(point);
					if (first) {
						path.moveTo(p.x, p.y);
					} else {
						path.lineTo(p.x, p.y);
					}
					first = false;
				}
				path.close();
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(polygon.getFillColor());
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(polygon.getStrokeWidth());
			paint.setColor(polygon.getStrokeColor());
			canvas.drawPath(path, paint);
		}
		for (Marker marker : map.markers) {
			Bitmap icon = marker.getIcon().getBitmap();
			Point p = projection.toScreenLocation(marker.getPosition());
			// markers are anchored at the bottom centre of their image
			canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a one-finger drag that pans and a tap are handled; the real view also zooms on
		// pinch and double tap and flings.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					map.moveCamera(CameraUpdateFactory.scrollBy(lastX - event.getX(), lastY - event.getY()));
					lastX = event.getX();
					lastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					tap((int) event.getX(), (int) event.getY());
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void tap(int x, int y) {
		Projection projection = map.getProjection();
		// the marker drawn last lies on top
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker marker = map.markers.get(i);
			Bitmap icon = marker.getIcon().getBitmap();
			Point p = projection.toScreenLocation(marker.getPosition());
			int left = p.x - icon.getWidth() / 2;
			if (x >= left && x < left + icon.getWidth() && y >= p.y - icon.getHeight() && y <= p.y) {
				map.onMarkerTapped(marker);
				return;
			}
		}
		map.onMapTapped(projection.fromScreenLocation(new Point(x, y)));
	}
}
