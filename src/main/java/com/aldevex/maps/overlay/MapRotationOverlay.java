/*
 * Invisible overlay that feeds touch events to a rotation detector and applies each reported angle
 * change to the map's orientation. It draws nothing and returns the base overlay's result for
 * every event.
 */
package com.aldevex.maps.overlay;

import android.content.Context;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

public class MapRotationOverlay extends org.osmdroid.views.overlay.SafeDrawOverlay implements RotationGestureDetector.RotationListener {
	private boolean rotationEnabled = true;
	private final RotationGestureDetector gestureDetector;
	private static final int DEFAULT_ID = getSafeMenuId();
	private static final int SECOND_ID = getSafeMenuId();
	private static final int THIRD_ID = getSafeMenuId();
	private MapView mapView;

	public MapRotationOverlay(Context context, MapView mapView) {
		super(context);

		this.mapView = mapView;
		// The detector calls back onRotate on this overlay for each two-finger move.
		gestureDetector = new RotationGestureDetector(this);
	}

	@Override
	protected void drawSafe(org.osmdroid.views.safecanvas.ISafeCanvas canvas, MapView screen, boolean shadow) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if(isEnabled()) {
			gestureDetector.onTouchEvent(event);
		}

		return super.onTouchEvent(event, mapView);
	}

	@Override
	public void onRotate(float deltaAngle) {
		// Adds the delta, so orientation accumulates, e.g. 30 followed by a delta of -5 gives 25.
		mapView.setMapOrientation(mapView.getMapOrientation() + deltaAngle);
	}
}
