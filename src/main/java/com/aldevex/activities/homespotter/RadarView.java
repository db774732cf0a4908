/*
 * Draws property callouts at screen positions worked out from each one's bearing and elevation
 * relative to the device heading. Callers supply markers, the observer location, orientation
 * angles and, through CameraListener, the camera's field of view. onDraw turns the heading into an
 * angular viewport (angularRect), maps each marker into pixels (markerRect, using xPosition and
 * yPosition), and lays out and draws it only when it overlaps the view. Markers are kept sorted
 * farthest first so nearer ones paint on top, and touches are hit-tested against the positions
 * laid out on the last draw and reported to the registered listeners.
 */
package com.aldevex.activities.homespotter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.aldevex.search.AnnotationCluster;
import com.aldevex.util.VectorUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("unused")
public class RadarView extends View implements CameraListener {

	private static final String TAG = RadarView.class.getSimpleName();

	/**
	 * Width in pixels of the view, which xPosition scales by; onDraw refreshes it from getWidth
	 * every frame.
	 */
	private float viewWidth;
	private float verticalViewAngle;
	private float horizontalViewAngle;
	private float[] orientation;
	private Location location;

	/**
	 * Throughout, markerHeight is used as the on-screen width and markerWidth as the height of
	 * each marker rectangle.
	 */
	private int markerHeight;
	private int markerWidth;
	private int screenRotation = 0;
	/**
	 * Pixel lift given to the farthest marker (three marker widths); nearer markers get
	 * proportionally less, as markerRect computes.
	 */
	private int maxOffset;
	private List<PropertyCallout> markers;

	public interface OnCoordinateSelectedListener {
		public void onCoordinateSelected(AnnotationCluster coord);
	}
	/**
	 * Each listener is notified on every touch event.
	 */
	private Vector<OnCoordinateSelectedListener> selectionListeners;

	public RadarView(Context context) {
		super(context);

		this.viewWidth = 480f;
		this.verticalViewAngle = 45f;
		horizontalViewAngle = 45f;

		float scale = context.getResources().getDisplayMetrics().density;
		this.markerWidth = (int) (80.0f * scale + 0.5f);
		this.markerHeight = (int) (180.0f * scale + 0.5f);
		this.maxOffset = 3 * this.markerWidth;
		
		orientation = new float[3];

		markers = new ArrayList<PropertyCallout>();

		selectionListeners = new Vector<OnCoordinateSelectedListener>();
		
		// initialize locations rectangles, etc
		updateLocations(location, markers);

	}
	public void setMarkers(ArrayList<PropertyCallout> clusters) {
		markers.clear();
		// Copies the items into this view's list, then sorts them farthest first and pushes the
		// current location into each before redrawing.
		markers.addAll(clusters);
		this.sortMarkers();
		updateLocations(location, markers);
		postInvalidate();
	}
	
	public void setScreenRotationAngle(int angle) {
		this.screenRotation = angle;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// find the farthest marker
		float maxDistance = 0f;
		this.viewWidth = getWidth();

    	for (PropertyCallout marker : markers) {
    		if(marker.getCoordinate().getSlantDistance() > maxDistance)
				maxDistance = (float) marker.getCoordinate().getSlantDistance();
		}

		canvas.save();
		// Rotates the canvas about the view center by the screen rotation; isOnScreen and
		// findMarkerAt undo this mapping for 90, 180 and 270.
		canvas.rotate(this.screenRotation, this.viewWidth / 2, this.getHeight() / 2);
		
		// draw properties on view port
		for (PropertyCallout currentMarker : markers) {
			// orientation[0] is used as the heading and orientation[1] as the elevation, both in
			// degrees, as angularRect treats them.
			drawMarker(location, orientation[0], orientation[1], currentMarker, maxDistance, canvas);
		}
		
		canvas.restore();

	}

	@Override
	public void setCamera(Camera camera) {
		// Replaces the 45-degree defaults with the camera's reported field of view; each reader
		// falls back to 45 on failure.
		horizontalViewAngle = readHorizontalViewAngle(camera);
		verticalViewAngle = readVerticalViewAngle(camera);
	}


	private boolean isOnScreen(Rect rect) {
		boolean onScreen = false;
		
		// For 90 and 270, width and height swap and the rect is shifted by half their difference.
		// On a 1080 × 1920 view, both left and top move by -420 before the overlap test; extents
		// come from markerHeight and markerWidth, the same sizes markerRect used.
		if(this.screenRotation == 90 || this.screenRotation == 270) {
			int viewWidth;
			int viewHeight;
			int LEFT = rect.left;
			int RIGHT;
			
			viewWidth = getHeight();
			viewHeight = getWidth();
			
			int TOP = rect.top + viewHeight / 2 - viewWidth / 2;
			int BOTTOM = TOP + this.markerWidth;
			
			//fix horizontal positions...
			LEFT = LEFT - Math.abs(viewHeight - viewWidth) / 2;
			RIGHT = LEFT + this.markerHeight;
			
			if(RIGHT > 0 && LEFT < viewWidth && BOTTOM > 0 && TOP < viewHeight)
				onScreen = true;
		}
		else {
			if (rect.right > 0 && rect.left < getWidth() && rect.bottom > 0 && rect.top < getHeight())
				onScreen = true;
		}
		
		return onScreen;
	}
	
	/**
	 * Lays out and draws the marker at its screen position when the
	 * {@link Location} and the marker are available and the marker is on screen.
	 */
	private void drawMarker(Location observerLocation, float azimuth, float elevation, PropertyCallout currentMarker, float maxDistance, Canvas canvas) {
		// Without a location nothing is drawn, so the view stays empty until setLocation supplies
		// one.
		if (observerLocation != null && currentMarker != null) {
			Rect viewAngleRect = angularRect(azimuth, elevation, horizontalViewAngle, verticalViewAngle);
			Rect markerRect = markerRect(viewAngleRect, currentMarker, maxDistance);
			if (isOnScreen(markerRect)) {
				// layout stores the position on the callout, and findMarkerAt later reads it back
				// through getLeft and getTop.
				currentMarker.layout(markerRect.left, markerRect.top, markerRect.right, markerRect.bottom);
				currentMarker.draw(canvas);
			}
		}
	}

	/** Determine the area of the marker on screen given the viewPortRect */
	private Rect markerRect(Rect viewPortRect, PropertyCallout marker, float maxDistance) {
		
		// The ratio of slant distance to the farthest one is in 0..1, so a marker at half the
		// farthest distance is raised by 1.5 marker widths.
		double elevationVariance = (marker.getCoordinate().getSlantDistance() / maxDistance) * this.maxOffset;
    	
		int left = (int)xPosition(viewPortRect, (float) marker.getCoordinate().getBearing());
		int top = (int)yPosition(viewPortRect, (float) marker.getCoordinate().getElevationSine()) - ((int)elevationVariance);
		
		Rect markerRect = new Rect(left, top, left + this.markerHeight, top + this.markerWidth);
		return markerRect;
	}

	private Rect angularRect(float headingDegrees, float elevationDegrees, float horizontalViewAngle, float verticalViewAngle) {
		int left;
		int top;
		int right;
		int bottom;
		
		float tempAngle;
        
		// In portrait rotations the camera's horizontal and vertical angles swap roles.
		if(this.screenRotation == 90 || this.screenRotation == 270) {
			tempAngle = horizontalViewAngle;
			horizontalViewAngle = verticalViewAngle;
			verticalViewAngle = tempAngle;
		}
		left = (int) (headingDegrees - (horizontalViewAngle / 2));
		right = (int) (headingDegrees + (horizontalViewAngle / 2));
		// Wraps into 0..360: heading 10 with a 45-degree angle gives left (int)(10 − 22.5) = −12,
		// so 348, and right 32.
		if(left < 0) left += 360;
		if(right > 360) right -= 360;
		// top is the upper elevation limit and bottom the lower, so top > bottom; the Rect only
		// carries these four angles, not pixels.
		top = (int) (elevationDegrees + (verticalViewAngle / 2));
		bottom = (int) (elevationDegrees - (verticalViewAngle / 2));
		Rect viewPortRect = new Rect(left, top, right, bottom);
		return viewPortRect;
	}

	public void setOrientation(float[] orientation) {
		// Keeps the caller's array, not a copy, so later writes to it show up on the next draw.
		this.orientation = orientation;
		postInvalidate();
	}
	
	private float xPosition(Rect viewPortRect, float bearing) {
		// bearing is given in radians
		float xPosition = 0;

		// Radians to degrees, e.g. π/2 becomes 90.
		bearing = (float) (bearing * 360.0 / (2.0 * Math.PI));
		
		float xFrames = 0;
		// Degrees from the viewport's left edge. The first branch covers a viewport wrapping past
		// 360: with left 348, right 32 and bearing 5, xFrames = 5 + 12 = 17, which at 45 degrees
		// and 480 px gives x ≈ 181. Otherwise, with left 100 and bearing 120, it is 20 degrees, or
		// x ≈ 213.
		if (viewPortRect.left >= bearing && bearing <= viewPortRect.right) {
			// check if on screen crosses (0, 360]
			xFrames = bearing + (360 - viewPortRect.left);
		} else {
			xFrames = bearing - viewPortRect.left;
		}
		float viewAngle = (this.screenRotation == 90 || this.screenRotation == 270) ? verticalViewAngle : horizontalViewAngle;
		xPosition = xFrames / viewAngle * viewWidth;
	
		// if offset, bring onto the screen
		float cameraRes = (360.0f / viewAngle) * this.viewWidth;
		if (xPosition + markerHeight > cameraRes) {
			xPosition -= cameraRes;
		}
    	return xPosition;
    }

    private float yPosition(Rect viewPortRect, float elevation) {
    	
		
    	float yPosition = 0;
    	// y = H − (elevation + verticalAngle − top) / verticalAngle × H + H/4; with H 800,
    	// vertical 45, top 30 and elevation 0 this gives 800 − 266.7 + 200 ≈ 733.
    	float angleDifference = -1f * (viewPortRect.top - verticalViewAngle - elevation);
    	yPosition = angleDifference / verticalViewAngle * (float) getHeight();
    	float topY = (float) getHeight() - yPosition + (int)((float)getHeight() * 0.25f);
    	yPosition = topY;
    	return yPosition;
    }

    public void setLocation(Location location) {
		if(this.location == null) {
			this.location = location;
		}
		this.location = location;
		// Pushes the new location into every marker's coordinate before redrawing.
		updateLocations(this.location, markers);
		postInvalidate();
	}

    private void updateLocations(Location location, List<PropertyCallout> markers) {
		for (PropertyCallout currentMarker : markers) {
			currentMarker.getCoordinate().updateLocation(location);
		}
	}

	private float readHorizontalViewAngle(Camera camera) {
		final Camera.Parameters parameters = camera.getParameters();
		Method method;
		try {
			// Looked up by reflection so the code still runs where Camera.Parameters lacks the
			// method; any exception, a missing method included, is printed and 45 degrees is used.
			method = parameters.getClass().getMethod("getHorizontalViewAngle");
			if (method != null) {
				return (Float)method.invoke(parameters);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 45f;
	}

	private float readVerticalViewAngle(Camera camera) {
		final Camera.Parameters parameters = camera.getParameters();

		Method method;
		try {
			// Same reflective lookup and 45-degree fallback as the horizontal reader.
			method = parameters.getClass().getMethod("getVerticalViewAngle");
			if (method != null) {
				return (Float)method.invoke(parameters);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 45f;
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		
		float touchX = event.getX();
		float touchY = event.getY();
		
		// Every touch event, whatever its action, reports the hit cluster, or null when nothing
		// was hit, to each listener; the return value comes from View's default handling.
		PropertyCallout selPoint = findMarkerAt(touchX, touchY);
		for(OnCoordinateSelectedListener listener : selectionListeners) {
			listener.onCoordinateSelected(selPoint != null ? selPoint.getCoordinate() : null);
		}

		return super.onTouchEvent(event);
	}

	private PropertyCallout findMarkerAt(float touchX, float touchY) {

		PropertyCallout selectedMarker = null;

		float maxDistance = 0f;
		for (PropertyCallout marker : markers) {
			if (marker.getCoordinate().getSlantDistance() > maxDistance) {
				maxDistance = (float) marker.getCoordinate().getSlantDistance();
			}
		}

		// select the touched marker that has the smallest distance

		// map the touch coordinates to the rotated screen
		if(this.screenRotation == 90 || this.screenRotation == 270) {
			float tempX = touchX;
			touchX = this.getHeight() - touchY;
			touchY = tempX;
		}
		else if(this.screenRotation == 180) {
			touchX = this.getWidth() - touchX;
			touchY = this.getHeight() - touchY;
		}
		
		for (PropertyCallout marker : markers) {

			// calculate marker region based on its layout position
			int drawX = marker.getLeft();
			int drawY = marker.getTop();

			int width = this.markerHeight;
			int height = this.markerWidth;
			
			if(this.screenRotation == 90 || this.screenRotation == 270) {
				// Same half-difference shift isOnScreen applies for portrait rotations.
				drawY = drawY + this.getWidth() / 2 - this.getHeight() / 2;
				drawX = drawX - Math.abs(this.getWidth() - this.getHeight()) / 2;
			}
			
			// define coordinate point of the calculated draw point
			Point markerPoint = new Point(drawX, drawY);

			// check to see if we selected this marker
			if (touchX >= markerPoint.x && touchX <= markerPoint.x + width && touchY >= markerPoint.y && touchY <= markerPoint.y + height) {
				
				// Among overlapping hits, the nearest marker wins.
				if (selectedMarker == null || marker.getCoordinate().getSlantDistance() < selectedMarker.getCoordinate().getSlantDistance()) {
					selectedMarker = marker;
				}
				
			}
		}

		return selectedMarker;
	}

	private void sortMarkers() {
		// Descending slant distance: distances 100, 500 and 300 sort to 500, 300, 100, so the
		// nearest is drawn last and on top.
		Collections.sort(markers, new Comparator<PropertyCallout>() {

			@Override
			public int compare(PropertyCallout arg0, PropertyCallout arg1) {
				return compareBearing(arg0, arg1);
			}

			// Sorts the properties such that they will be draw in a way
			// to hide properties farther away behind properties space closer
			// by.
			public int compareBearing(PropertyCallout camera1, PropertyCallout camera2) {
				int result = 0;

				if (camera1.getCoordinate().getSlantDistance() > camera2.getCoordinate().getSlantDistance()) {
					result = -1;
				} else if (camera1.getCoordinate().getSlantDistance() == camera2.getCoordinate().getSlantDistance()) {
					result = 0;
				} else {
					result = 1;
				}

				return result;
			}
		});
	}
	
	public void addSelectionListener(OnCoordinateSelectedListener listener) {
		// Replaces the vector with the one VectorUtils returns; onTouchEvent iterates whichever
		// vector is current.
		this.selectionListeners = VectorUtils.addUnique(this.selectionListeners, listener);
	}

	public void removeSelectionListener(OnCoordinateSelectedListener listener) {
		this.selectionListeners = VectorUtils.removeItem(this.selectionListeners, listener);
	}
}
