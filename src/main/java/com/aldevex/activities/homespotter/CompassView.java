/*
 * Draws a translucent compass in one corner of the view: a red ring with N/S/E/W letters, a grey
 * 40-degree sector showing the facing direction, and one icon per marker placed by bearing and by
 * distance scaled to the ring. setOrientation and setMarkers store new data and schedule a redraw,
 * and draw recomputes the whole picture from those fields each time. Unselected markers are drawn
 * before selected ones so selected icons end up on top, and everything is rotated by the screen
 * rotation angle around the compass center.
 */
package com.aldevex.activities.homespotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.aldevex.R;

import java.util.ArrayList;
import java.util.List;

public class CompassView extends View {
	
	/**
	 * Copy of the latest orientation angles with index 0 already shifted by -90 degrees; only
	 * index 0 is read when drawing.
	 */
	private float[] orientationAngles;
	private List<PropertyCallout> markers;
	private int circleRadius;
	private Paint paint;
	private int textSize;
	private int screenRotation;
	private Bitmap selectedBitmap;
	private Bitmap unselectedBitmap;
	/**
	 * Distance in pixels from the compass center to the two nearest view edges.
	 */
	private int centerOffset;
	
	public CompassView(Context context) {
		super(context);
		
		this.orientationAngles = new float[3];
		this.markers = new ArrayList<PropertyCallout>();
		this.screenRotation = 0;
		this.textSize = dpToPx(20);
		this.circleRadius = dpToPx(50);
		this.centerOffset = dpToPx(80);
		this.paint = new Paint();
		
		this.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_red);
		this.unselectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_yellow);

	}
	
	private int dpToPx(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		
		// Rounds to the nearest pixel: at density 1.33, 20 dp is 26.6 px, plus 0.5 gives 27.1,
		// truncated to 27.
		return (int) (dp * density + 0.5f);
	}
	
	public void setScreenRotationAngle(int angle) {
		this.screenRotation = angle;
	}

	@Override
	public void draw(Canvas canvas) {
		float centerX = this.centerOffset;
		float centerY = this.getHeight() - this.centerOffset;
		
		// Corner choice: rotation 90 moves the compass to bottom-right, 180 to top-right, and any
		// other value, 270 included, keeps bottom-left.
		if(screenRotation == 90) {
			centerX = this.getWidth() - this.centerOffset;
		}
		else if(screenRotation == 180) {
			centerX = this.getWidth() - this.centerOffset;
			centerY = this.centerOffset;
		}
		
		// Paired with the restore at the end of draw, so the screen rotation does not leak into
		// later drawing on this canvas.
		canvas.save();
		
		canvas.rotate(screenRotation, centerX, centerY);
		
		//draw the compass
		this.paint.setColor(Color.BLACK);
		float radius = circleRadius;
		this.paint.setAlpha(191);
		canvas.drawCircle(centerX, centerY, radius, paint);
		
		//draw markers around compass
		int lineWidth = dpToPx(2);
		paint.setColor(Color.RED);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		canvas.drawCircle(centerX, centerY, radius, paint);
		
		//draw the letters
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		// Letters sit just outside the ring: N's baseline touches the top of the ring, S's
		// baseline is a full text height below the bottom so the glyph clears it, and textSize/4
		// shifts each glyph to roughly center it on its axis.
		canvas.drawText("N", centerX - textSize / 4, centerY - radius - lineWidth, paint);
		canvas.drawText("S", centerX - textSize / 4, centerY + radius + textSize + lineWidth, paint);
		canvas.drawText("E", centerX + radius + lineWidth, centerY + textSize / 4, paint);
		canvas.drawText("W", centerX - textSize - radius - lineWidth, centerY + textSize / 4, paint);
		
		paint.setStrokeWidth(2);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		
		// setup line to viewers look
		Point location = new Point();
		location.set((int) centerX, (int) centerY);
		Path locationArcPath = new Path();
		locationArcPath.setFillType(Path.FillType.EVEN_ODD);
		locationArcPath.moveTo(location.x, location.y);
		RectF rect = new RectF();
		rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		// The sector spans -20 to +20 degrees, measured from the 3 o'clock direction as canvas
		// arcs are.
		locationArcPath.arcTo(rect, -20f, 40f);
		locationArcPath.lineTo(location.x, location.y);
		locationArcPath.close();
		canvas.save();
		// Turns the sector to the heading: setOrientation stored azimuth minus 90, so azimuth 0
		// rotates by -90 and the sector points up at N, while azimuth 90 rotates by 0 and it stays
		// at E.
		canvas.rotate(this.orientationAngles[0], centerX, centerY);
		canvas.save();
		canvas.drawPath(locationArcPath, paint);
		canvas.restore();
		canvas.restore();
		
		//determine the largest distance
		double maxDistance = 0.0f;
		for (PropertyCallout marker : markers) {
    		if(marker.getCoordinate().getSlantDistance() > maxDistance)
    			maxDistance = marker.getCoordinate().getSlantDistance();
		}
		
		//draw property icons around compass
		float iconsize;
		RectF iconRect = new RectF();
		for (PropertyCallout marker : markers) {
			if (!marker.isSelected()) {
				// The farthest marker maps to the ring, and 0.75 keeps icons inside it; the
				// bearing becomes a math angle with north at π/2. With radius 100 px, a marker at
				// half the max distance and bearing 0 sits 37.5 px above the center, and with
				// bearing π/2 it sits 37.5 px to the right; y is subtracted because canvas y grows
				// downward.
				double myDistance = marker.getCoordinate().getSlantDistance() / maxDistance * radius;
				double myBearing = -marker.getCoordinate().getBearing() + Math.PI / 2;
				double x = myDistance * 0.75 * Math.cos(myBearing);
    			double y = myDistance * 0.75 * Math.sin(myBearing);
    			float leftMini = (float) x + centerX;
    			float topMini = centerY - (float) y;
    			
    			// code to incorporate number of markers that make up a cluster
    			int clusterSize = marker.getCoordinate().getAnnotations().size();
				iconsize = clusterSize / 10 + 1;
				// 8 dp per annotation, capped at 16: a single listing gets 8 dp and any cluster of
				// two or more gets 16 dp.
				int iconDp = clusterSize * 8;
				if (iconDp > 16)
					iconDp = 16;

				iconsize = this.dpToPx(iconDp);
    			
    			// The computed point is the icon's top-left corner, not its center.
    			iconRect.set(leftMini, topMini, leftMini + iconsize, topMini + iconsize);
    			canvas.drawBitmap(this.unselectedBitmap, null, iconRect, this.paint);
				 
			}
		}
		
		// Second pass so selected icons paint over unselected ones.
		for (PropertyCallout marker : markers) {
			if (marker.isSelected()) {
				double myDistance = marker.getCoordinate().getSlantDistance() / maxDistance * radius;
				double myBearing = -marker.getCoordinate().getBearing() + Math.PI / 2;
				double x = myDistance * 0.75 * Math.cos(myBearing);
    			double y = myDistance * 0.75 * Math.sin(myBearing);
    			float leftMini = (float) x + centerX;
    			float topMini = centerY - (float) y;
    			int iconDp = marker.getCoordinate().getAnnotations().size() * 8;
    			if (iconDp > 16)
    				iconDp = 16;
 
    			iconsize = this.dpToPx(iconDp);
    			
    			iconRect.set(leftMini, topMini, leftMini + iconsize, topMini + iconsize);
    			
    			canvas.drawBitmap(this.selectedBitmap, null, iconRect, this.paint);

			}
		}
		canvas.restore();
		
	}

	public void setOrientation(float[] angles) {
		// angles must have at most three entries, or arraycopy throws.
		System.arraycopy(angles, 0, this.orientationAngles, 0, angles.length);
		this.orientationAngles[0] -= 90.0f;
		// postInvalidate can be called off the UI thread, so sensor callbacks may call this
		// directly.
		postInvalidate();
	}

	public void setMarkers(ArrayList<PropertyCallout> coords) {
		// Copies the items into the view's own list, so later changes to the caller's list do not
		// affect drawing.
		this.markers.clear();
		this.markers.addAll(coords);
		postInvalidate();
	}

}
