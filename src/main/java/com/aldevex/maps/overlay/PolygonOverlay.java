/*
 * Map overlay that stores polygons as rings of E6 geo points, each with its own stroke and fill
 * paints. addPolygon appends a single unkeyed ring. addPolygonRegion builds an outer ring plus
 * hole rings and stores them under a key, replacing any entry with that key at its list position.
 * On each draw, every entry becomes one even-odd path in map pixels, which is outlined and then
 * filled.
 */
package com.aldevex.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class PolygonOverlay extends org.osmdroid.views.overlay.Overlay {
	/**
	 * Sets the draw order: later entries paint over earlier ones.
	 */
	private final List<PolygonEntry> entries = new ArrayList<PolygonEntry>(1);
	/**
	 * Maps each key from addPolygonRegion to its entry, so a later call or removePolygon can find
	 * that entry in the list.
	 */
	private final Map<String, PolygonEntry> entriesByKey = new HashMap<String, PolygonEntry>();

	public PolygonOverlay(Context context) {
		super(new org.osmdroid.DefaultResourceProxyImpl(context));
	}

	public void addPolygon(CoordinateRegionPolygon polygon, float borderWidth, int borderColor, int fillColor) {
		// Null or empty polygons are ignored.
		if((polygon != null) && (polygon.size() != 0)) {
			PolygonEntry entry = new PolygonEntry();

			entry.rings = new ArrayList<GeoPoint[]>();
			entry.strokePaint = createStrokePaint(borderColor, borderWidth);
			entry.fillPaint = createFillPaint(fillColor);

			GeoPoint[] points = new GeoPoint[polygon.size()];
			int i = 0;

			for(Coordinate coord : polygon) {
				// Degrees become E6 integers by truncation toward zero, e.g. -0.1234567 gives
				// -123456.
				points[i++] = new GeoPoint((int)(coord.getLatitude() * 1e6), (int)(coord.getLongitude() * 1e6));
			}

			entry.rings.add(points);
			entries.add(entry);
		}
	}

	public void addPolygonRegion(CoordinateRegionPolygon outerPoly, List<List<Coordinate>> holes, float borderWidth, int borderColor, int fillColor, String key) {
		if((outerPoly != null) && (outerPoly.size() != 0)) {
			PolygonEntry entry = new PolygonEntry();

			entry.rings = new ArrayList<GeoPoint[]>();
			entry.strokePaint = createStrokePaint(borderColor, borderWidth);
			entry.fillPaint = createFillPaint(fillColor);

			GeoPoint[] points = new GeoPoint[outerPoly.size()];

			for(int i = 0; i < outerPoly.size(); i++) {
				Coordinate coord = outerPoly.getPoint(i);
				points[i] = new GeoPoint((int)(coord.getLatitude() * 1e6), (int)(coord.getLongitude() * 1e6));
			}

			entry.rings.add(points);

			// Each hole list becomes one more ring after the outer one. A null list means no
			// holes.
			if(holes != null) {
				for(List<Coordinate> coords : holes) {
					GeoPoint[] holePoints = new GeoPoint[coords.size()];

					for(int j = 0; j < coords.size(); j++) {
						Coordinate coord = coords.get(j);
						holePoints[j] = new GeoPoint((int)(coord.getLatitude() * 1e6), (int)(coord.getLongitude() * 1e6));
					}

					entry.rings.add(holePoints);
				}
			}

			putEntry(key, entry);
		}
	}

	/**
	 * If the key is known and its old entry is still in the list, the new entry takes that index
	 * so the draw order is kept. Otherwise the entry is appended and indexed. The method is
	 * synchronized with removePolygon.
	 */
	private synchronized void putEntry(String key, PolygonEntry entry) {
		// replace an existing entry with the same key in place
		if(entriesByKey.containsKey(key)) {
			// put returns the entry it displaced, which is then looked up in the list by identity
			// or equals.
			final PolygonEntry oldEntry = entriesByKey.put(key, entry);
			if(oldEntry != null) {
				final int index = entries.indexOf(oldEntry);
				if(index >= 0) {
					entries.set(index, entry);
					return;
				}
			}
		}
		if(entries.add(entry)) {
			entriesByKey.put(key, entry);
		}
	}
    
	/**
	 * Unknown keys are ignored. A known key is removed from both the index and the list.
	 */
	public synchronized void removePolygon(String key) {
        if(entriesByKey.containsKey(key)) {
            final PolygonEntry entry = entriesByKey.get(key);
            entriesByKey.remove(key);
            entries.remove(entry);
        }
    }

	public void clear() {
		entries.clear();
	}

	/**
	 * Round joins and caps keep the corners of thick borders smooth.
	 */
	protected Paint createStrokePaint(int borderColor, float borderWidth) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(borderColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(borderWidth);

		return paint;
	}

	protected Paint createFillPaint(int fillColor) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		paint.setColor(fillColor);
		paint.setStyle(Paint.Style.FILL);

		return paint;
	}    

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass.
		if(!shadow) {    	
			MapView.Projection projection = mapView.getProjection();

			for(PolygonEntry entry : entries) {
				// Paths are rebuilt on every draw from the current projection, so they follow pans
				// and zooms.
				Path path = buildPath(projection, entry.rings);
				// The stroke is drawn first and the fill over it, so a fill covers the inner half
				// of the border, e.g. a half-transparent fill tints that half.
				canvas.drawPath(path, entry.strokePaint);
				canvas.drawPath(path, entry.fillPaint);
			}
		}
	}

	/**
	 * Each ring starts a new closed contour at its first point, so rings are never joined to each
	 * other. One Point is reused for every vertex.
	 */
	private Path buildPath(MapView.Projection projection, List<GeoPoint[]> allPoints) {
		Path path = new Path();
		// even-odd filling leaves the inner rings as holes
		path.setFillType(Path.FillType.EVEN_ODD);

		Point mapPoint = new Point();

		for(GeoPoint[] points : allPoints) {
			// A ring needs at least one point, because the first one is read unconditionally.
			projection.toMapPixels(points[0], mapPoint);
			path.moveTo(mapPoint.x, mapPoint.y);

			for(int i = 1; i < points.length; i++) {
				projection.toMapPixels(points[i], mapPoint);
				path.lineTo(mapPoint.x, mapPoint.y);
			}

			path.close();
		}

		return path;
	}
    
	/**
	 * rings[0] is the outer boundary and any later rings are holes. The two paints belong to this
	 * entry alone.
	 */
	private class PolygonEntry {
		public List<GeoPoint[]> rings;
		public Paint strokePaint;
		public Paint fillPaint;
	}
}
