/*
 * Collects the touch points of one finger into currentPath while it moves, and when it lifts moves
 * that list into polygons and hands the same list to the listener. onDraw reads both lists: stored
 * polygons are drawn closed, filled and then outlined, and the stroke in progress is drawn as an
 * open line. Both lists are touched only from the touch and draw callbacks. The paints are set up
 * once in the constructor, and the colour setters change them and call invalidate.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent layer over the map on which a search area is drawn with one finger. Each stroke
 * closes into a polygon when the finger lifts; the listener gets its screen points, which the map
 * turns into coordinates. Only the last polygon stays unless multiple polygons are allowed.
 */
public class PolygonDrawView extends View {

	public interface OnPolygonDrawnListener {
		/**
		 * The list given here is the same instance kept in polygons, so changing it changes what
		 * is drawn; its points are view pixels rounded to whole numbers.
		 */
		void onPolygonDrawn(List<Point> polygonPathScreenCoords);
	}

	/**
	 * Counted after addPoint has dropped repeated neighbours, so a tap whose down and up land on
	 * the same pixel leaves 1 point and is discarded.
	 */
	private static final int MIN_POLYGON_POINTS = 3;

	private OnPolygonDrawnListener listener;
	/**
	 * Read only at ACTION_DOWN, so switching it off does not remove stored polygons until the next
	 * stroke starts.
	 */
	private boolean allowMultiplePolygons;

	private final List<List<Point>> polygons = new ArrayList<List<Point>>();
	/**
	 * Always replaced, never cleared, because on lift the old list becomes the stored polygon;
	 * clearing it would empty the polygon the listener just got.
	 */
	private List<Point> currentPath = new ArrayList<Point>();

	private final Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint polygonStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint polygonFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PolygonDrawView(Context context) {
		this(context, null);
	}

	public PolygonDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 3 dp in pixels: at density 2.0 the lines are 6 px wide.
		float strokeWidth = 3 * getResources().getDisplayMetrics().density;
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeWidth(strokeWidth);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setColor(0xFF000000);
		polygonStrokePaint.setStyle(Paint.Style.STROKE);
		polygonStrokePaint.setStrokeWidth(strokeWidth);
		polygonStrokePaint.setColor(0xFF000000);
		polygonFillPaint.setStyle(Paint.Style.FILL);
		polygonFillPaint.setColor(0x40000000);
	}

	public void setOnPolygonDrawnListener(OnPolygonDrawnListener listener) {
		this.listener = listener;
	}

	public void setAllowMultiplePolygons(boolean allowMultiplePolygons) {
		this.allowMultiplePolygons = allowMultiplePolygons;
	}

	public void setDrawStrokeColor(int color) {
		drawPaint.setColor(color);
		invalidate();
	}

	public void setPolygonStrokeColor(int color) {
		polygonStrokePaint.setColor(color);
		invalidate();
	}

	public void setPolygonFillColor(int color) {
		polygonFillPaint.setColor(color);
		invalidate();
	}

	public void clearPolygons() {
		polygons.clear();
		// Also drops a stroke in progress; the listener is not told, and later MOVE events of that
		// gesture add to the new empty list.
		currentPath = new ArrayList<Point>();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The masked action keeps pointer-index bits out of the switch; second-finger events fall
		// to default, and getX/getY read only the first pointer.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// In single mode the old polygon vanishes as soon as a new stroke begins, even if
				// that stroke ends as a tap and is thrown away.
				if (!allowMultiplePolygons) {
					polygons.clear();
				}
				currentPath = new ArrayList<Point>();
				addPoint(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// MOVE events batch the samples since the last one; adding them oldest first keeps
				// the shape of fast strokes.
				for (int i = 0; i < event.getHistorySize(); i++) {
					addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				addPoint(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				addPoint(event.getX(), event.getY());
				List<Point> polygon = currentPath;
				currentPath = new ArrayList<Point>();
				// a tap or a short line encloses no area
				if (polygon.size() >= MIN_POLYGON_POINTS) {
					// Stored before the listener runs, so the listener already sees the polygon in
					// the drawn set.
					polygons.add(polygon);
					if (listener != null) {
						listener.onPolygonDrawn(polygon);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled stroke is dropped without notice; stored polygons stay.
				currentPath = new ArrayList<Point>();
				break;
			default:
				// Other actions skip invalidate and return what View returns.
				return super.onTouchEvent(event);
		}
		invalidate();
		// Returning true for ACTION_DOWN claims the gesture, which is what makes MOVE and UP reach
		// this method.
		return true;
	}

	private void addPoint(float x, float y) {
		// Rounding merges sub-pixel moves: 10.4 and 9.6 both give 10, so the second is dropped as
		// a repeat.
		Point point = new Point(Math.round(x), Math.round(y));
		// repeated positions add nothing to the outline
		if (currentPath.isEmpty() || !currentPath.get(currentPath.size() - 1).equals(point)) {
			currentPath.add(point);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (List<Point> polygon : polygons) {
			Path path = toPath(polygon);
			// close adds the edge from the last point back to the first.
			path.close();
			// Fill first so the outline is painted on top of it.
			canvas.drawPath(path, polygonFillPaint);
			canvas.drawPath(path, polygonStrokePaint);
		}
		// One point gives no line to draw.
		if (currentPath.size() > 1) {
			canvas.drawPath(toPath(currentPath), drawPaint);
		}
	}

	/**
	 * The first point starts the path and each later one adds a straight segment; an empty list
	 * gives an empty path.
	 */
	private static Path toPath(List<Point> points) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		return path;
	}
}
