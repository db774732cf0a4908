/*
 * Implements the app's map fragment contract on an osmdroid map view. createOverlayView builds the
 * view, and onActivityCreated then adds tiles, overlays and a one-shot layout listener that
 * announces the map is ready; most methods rely on both having run. Marker taps come back through
 * onMapTapped and onAnnotationTapped. Polygons go into two lazily created overlays at the front of
 * the overlay list. Map moves arrive through onMapMoved and are passed on as regions in degrees.
 * The compass and location sensors follow the fragment's pause and resume.
 */
package com.aldevex.maps.overlay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.aldevex.R;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.ValueHolder;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.IHomeAnnotation;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class OsmMapFragment extends MraMapFragment implements AnnotationOverlay.ItemTapListener, MoveAwareMapView.MapMoveListener {
	// resource proxy
	private ResourceProxy resourceProxy;

	// Map View
	private MoveAwareMapView mapView;

	// overlays
	private org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay locationOverlay;
	private org.osmdroid.views.overlay.compass.CompassOverlay compassOverlay;
	private MapRotationOverlay rotationOverlay;
	private AnnotationOverlay annotationOverlay;
	/**
	 * Holds unkeyed single polygons. It is created by the first drawPolygon and dropped by
	 * refreshMarkers.
	 */
	private PolygonOverlay polygonOverlay;
	/**
	 * Holds keyed polygons with holes. It is created by the first drawMultiPolygon and dropped by
	 * refreshOverlays.
	 */
	private PolygonOverlay multiPolygonOverlay;

	@Override
	protected View createOverlayView() {
		resourceProxy = new AppResourceProxy(getActivity().getApplicationContext());

		// 256 is the tile size in pixels. A retained fragment's new view keeps the region of the old one.
		MapView shown = mapView;
		mapView = new MoveAwareMapView(getActivity(), 256, resourceProxy);
		if (shown != null) {
			mapView.getController().setZoom(shown.getZoomLevel());
			mapView.getController().setCenter(shown.getMapCenter());
		}
		mapView.setUseSafeCanvas(true);
		// From here on, moves reported by dispatchDraw reach onMapMoved.
		mapView.setMapMoveListener(this);

		// render the map in a software layer
		enableSoftwareLayer();

		return mapView;
	}

	@TargetApi(11)
	private void enableSoftwareLayer() {
		// Layer types exist only from API 11, so the call is skipped on older devices.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentActivity activity = getActivity();

		// Replaces the proxy made in createOverlayView. The annotation overlay below uses this
		// one.
		resourceProxy = new AppResourceProxy(getActivity().getApplicationContext());

		mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPQUESTOSM);

		// The location and compass overlays are built here but stay off the map until
		// setTrafficEnabled or setCompassEnabled adds them. Only the annotation overlay is added
		// at start.
		locationOverlay = new org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay(activity, new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(activity), mapView);
		compassOverlay = new org.osmdroid.views.overlay.compass.CompassOverlay(activity, new org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider(activity), mapView);

		rotationOverlay = new MapRotationOverlay(activity, mapView);

		Drawable defaultMarker = getResources().getDrawable(R.drawable.marker_default);
		annotationOverlay = new AnnotationOverlay(defaultMarker, resourceProxy, this);
		mapView.getOverlays().add(annotationOverlay);

		mapView.setMultiTouchControls(true);
		// Zoom level 2 is as far out as the user can go.
		mapView.setMinZoomLevel(2);

		// notify the listener once the map has been laid out
		ViewTreeObserver vto = mapView.getViewTreeObserver();

		// If the observer is missing or dead, no listener is added and onMapInitialized is not
		// sent from here.
		if(vto != null && vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					if(mapView.getViewTreeObserver() != null) {
						// removeOnGlobalLayoutListener is only available from API 16
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}

					// Runs once per setup, because the listener has just removed itself.
					if(mapListener != null) {
						mapListener.onMapInitialized(OsmMapFragment.this);
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		// Sensors are stopped before the superclass pauses; onResume restarts those whose overlays are shown.
		compassOverlay.disableCompass();
		locationOverlay.disableMyLocation();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Membership in the overlay list is what carries the user's compass and location choice
		// across a pause.
		if(mapView.getOverlays().contains(compassOverlay)) {
			compassOverlay.enableCompass(compassOverlay.getOrientationProvider());
		}
		if(mapView.getOverlays().contains(locationOverlay)) {
			locationOverlay.enableMyLocation();
		}
	}

	@Override
	protected void addAnnotationMarker(double lat, double lon, Object data, int resId, boolean isFavorite) {
		// Resolves the resource to a drawable and delegates. The overlay anchors it at the bottom
		// center.
		Drawable d = getResources().getDrawable(resId);
		addDrawableMarker(lat, lon, data, d, isFavorite);
	}

	@Override
	protected void addDrawableMarker(double lat, double lon, Object data, Drawable mapDrawable, boolean isFavorite) {
		// Markers added before onActivityCreated are dropped, because the overlay does not exist
		// yet.
		if(annotationOverlay != null) {
			annotationOverlay.addItem(lat, lon, data, mapDrawable, isFavorite);
		}
	}

	@Override
	public ValueHolder addMarker(Object data) {
		// Looks up an existing marker by its data and does not add one. It returns null when there
		// is no overlay or no match.
		return (annotationOverlay != null) ? annotationOverlay.findAnnotation(data) : null;
	}

	@Override
	public void setSelectedMarker(ValueHolder item) {
		if(annotationOverlay != null) {
			annotationOverlay.selectAnnotation(item);
			// Redraws so the new focus state shows.
			mapView.invalidate();
		}
	}
	
	@Override
	public void clearMapOverlays() {
		// Repopulates the annotation overlay from its list. The items are kept.
		annotationOverlay.refresh();
		mapView.invalidate();
	}

	@Override
	public void drawPolygon(CoordinateRegionPolygon polygon, float borderWidth, int borderColor, int fillColor) {
		if(polygonOverlay == null) {
			polygonOverlay = new PolygonOverlay(getActivity().getApplicationContext());
			// Index 0 places polygons before the markers in the overlay list, so the markers draw
			// on top.
			mapView.getOverlays().add(0, polygonOverlay);
			mapView.invalidate();
		}

		// Each call appends another polygon. None are replaced.
		polygonOverlay.addPolygon(polygon, borderWidth, borderColor, fillColor);
	}    

	@Override
	public void drawMultiPolygon(CoordinateRegionPolygon outerPoly, List<List<Coordinate>> holes, float borderWidth, int borderColor, int fillColor, String key) {
		if(multiPolygonOverlay == null) {
			multiPolygonOverlay = new PolygonOverlay(getActivity().getApplicationContext());
			mapView.getOverlays().add(0, multiPolygonOverlay);
		}

		// A polygon with an existing key replaces the earlier one at its draw position.
		multiPolygonOverlay.addPolygonRegion(outerPoly, holes, borderWidth, borderColor, fillColor, key);
		mapView.invalidate();
	}

	@Override
	public void removeAllMarkers() {
		// Empties the item list and repopulates, so no marker is left to draw or tap.
		annotationOverlay.clear();
	}

	@Override
	public void addAnnotations(List<IHomeAnnotation> annotations) {
		annotationOverlay.clear();
	}    

	@Override
	public void refreshMarkers() {
		// Keeps the markers but discards all single polygons. The next drawPolygon creates a fresh
		// overlay.
		annotationOverlay.refresh();
		if(polygonOverlay != null) {
			polygonOverlay.clear();
			mapView.getOverlays().remove(polygonOverlay);
			polygonOverlay = null;
		}
	}

	@Override
	protected void refreshOverlays() {
		// Discards all keyed polygons. The next drawMultiPolygon creates a fresh overlay.
		if(multiPolygonOverlay != null) {
			multiPolygonOverlay.clear();
			mapView.getOverlays().remove(multiPolygonOverlay);
			multiPolygonOverlay = null;
		}
	}    

	@Override
	public void setRegionName(String regionId) {
		if(polygonOverlay != null) {
			polygonOverlay.removePolygon(regionId);
			mapView.invalidate();
		}
	}

	@Override
	public void hideBalloon() {
		super.hideBalloon();
		if(annotationOverlay != null) {
			// clear the focused item
			annotationOverlay.setFocus((AnnotationItem)null);
			mapView.invalidate();
		}
	}

	@Override
	public GeoBounds getVisibleRegion() {
		CoordinateRegionCenterSpan mapRegion = null;

		if(mapView != null) {
			org.osmdroid.api.IGeoPoint mapCenter = mapView.getMapCenter();
			double latSpan = mapView.getLatitudeSpan() / 1E6;
			double lonSpan = mapView.getLongitudeSpan() / 1E6;

			// A zero or negative span yields null instead of a region, e.g. a span of 52520000 E6
			// becomes 52.52 degrees and passes.
			if((latSpan > 0.0) && (lonSpan > 0.0)) {
				mapRegion = new CoordinateRegionCenterSpan(mapCenter.getLatitudeE6() / 1E6, mapCenter.getLongitudeE6() / 1E6, latSpan, lonSpan);
			}
		}

		return mapRegion;
	}

	@Override
	protected void zoomToRegion(double lat, double lon, double latSpan, double lonSpan, boolean animate) {
		if(mapView != null) {
			// If either span is not positive, the zoom is left alone and only the center moves.
			if((latSpan > 0.0) && (lonSpan > 0.0)) {
				// zoomToSpan needs a laid-out view. Before layout, the zoom falls back to level
				// 14.
				if((mapView.getWidth() > 0) && (mapView.getHeight() > 0)) {
					mapView.getController().zoomToSpan((int)(latSpan * 1e6), (int)(lonSpan * 1e6));
				} else {
					mapView.getController().setZoom(14);
				}
			}

			// Degrees become E6 by truncation, e.g. 52.5200019 becomes 52520001.
			GeoPoint point = new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));

			if(animate) {
				mapView.getController().animateTo(point);
			} else {
				mapView.getController().setCenter(point);
			}
		}
	}

	@Override
	public void panByPixels(int dx, int dy, boolean animate) {
		if(mapView != null) {
			if(animate) {
				// Animates to the point under the shifted view center, e.g. dx 100 heads for the
				// point 100 px right of center.
				org.osmdroid.api.IGeoPoint currentPoint = mapView.getProjection().fromPixels((mapView.getWidth() / 2) + dx, (mapView.getHeight() / 2) + dy);
				mapView.getController().animateTo(currentPoint);
			} else {
				// Without animation, the map scrolls by the same pixel offsets at once.
				mapView.getController().scrollBy(dx, dy);
			}
		}
	}

	@Override
	protected void applySatelliteMode(boolean isSatelliteMode) {
	}

	@Override
	public void setTrafficEnabled(boolean enabled) {
		if(mapView != null) {
			if(enabled) {
				// Enabling starts GPS location with a new provider and puts the location overlay
				// on the map. Disabling stops it and takes the overlay off.
				locationOverlay.enableMyLocation(new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(getActivity()));
				mapView.getOverlays().add(locationOverlay);
			} else {
				locationOverlay.disableMyLocation();
				mapView.getOverlays().remove(locationOverlay);
			}
		}
	}

	@Override
	public void setCompassEnabled(boolean enabled) {
		if(mapView != null) {
			if(enabled) {
				// The compass overlay is added before its sensor starts, so onResume sees it in
				// the list and restarts it.
				mapView.getOverlays().add(compassOverlay);
				compassOverlay.enableCompass(new org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider(getActivity()));
			} else {
				mapView.getOverlays().remove(compassOverlay);
				compassOverlay.disableCompass();
			}
		}
	}

	@Override
	public void setZoomControlsEnabled(boolean enabled) {
		if(mapView != null) {
			mapView.setBuiltInZoomControls(enabled);
		}
	}

	@Override
	public void onMapTapped(double lat, double lon) {
		notifyMapTap(lat, lon);
	}

	@Override
	public void onAnnotationTapped(AnnotationEntry item) {
		// focus the tapped item
		annotationOverlay.setFocus(item.getItem());
		mapView.invalidate();
		// Focus is set and the map redrawn before the selection is reported.
		notifyMarkerSelected(item);
	}

	@Override
	public void onMapMoved(GeoPoint mapCenter, int latSpanE6, int lonSpanE6, int zoomLevel) {
		// Nothing is built when no map listener is set.
		if(mapListener != null) {
			// The spans, like the center, are converted from E6 units to degrees.
			notifyMapViewChanged(new CoordinateRegionCenterSpan(mapCenter.getLatitudeE6() / 1e6, mapCenter.getLongitudeE6() / 1e6, latSpanE6 / 1e6, lonSpanE6 / 1e6), zoomLevel);
		}		
	}

	/**
	 * Converts a coordinate to pixels relative to the view's top-left corner by subtracting the
	 * map-pixel position of the view origin, e.g. map pixel (1300, 900) with the origin at (1000,
	 * 800) gives (300, 100). It returns null when the point lies outside the view; the edges count
	 * as inside.
	 */
	private Point toPixel(GeoPoint coord) {
		Point mapPoint = new Point();
		MapView.Projection projection = mapView.getProjection();
		projection.toMapPixels(coord, mapPoint);

		// make the point relative to the top-left corner of the view
		GeoPoint origin = (GeoPoint)projection.fromPixels(0, 0);
		Point originPoint = new Point();
		projection.toMapPixels(origin, originPoint);
		mapPoint.x -= originPoint.x;
		mapPoint.y -= originPoint.y;

		return ((mapPoint.x <= mapView.getWidth()) && (mapPoint.y <= mapView.getHeight()) && (mapPoint.x >= 0) && (mapPoint.y >= 0)) ? mapPoint : null;
	}

	@Override
	protected Coordinate toCoordinate(Point point) {
		Coordinate coord = null;

		// Returns null when there is no view. Otherwise the current projection maps the view pixel
		// to degrees.
		if(mapView != null) {
			MapView.Projection projection = mapView.getProjection();
			org.osmdroid.api.IGeoPoint geoPoint = projection.fromPixels(point.x, point.y);
			coord = new Coordinate(geoPoint.getLatitudeE6() / 1E6, geoPoint.getLongitudeE6() / 1E6);
		}

		return coord;
	}

	@Override
	protected View getMapView() {
		return mapView;
	}

	@Override
	protected Rect getMarkerRect(ValueHolder item) {
		Rect bounds = new Rect();
		if(item instanceof AnnotationEntry) {
			AnnotationItem annotation = ((AnnotationEntry)item).getItem();
			// State 0 asks for the plain marker, though the favorite flag can still add its state.
			Drawable drawable = annotation.getMarker(0);

			if(drawable != null) {

				GeoPoint p = annotation.getPoint();
				Point anchor = toPixel(p);
				if(anchor == null) {
					return bounds;
				}
				bounds.left = anchor.x - (drawable.getIntrinsicWidth() / 2);
				// Rounding up on the right keeps odd widths exact: a 31 by 40 drawable anchored at
				// (100, 200) gives left 85, right 116, top 160 and bottom 200.
				bounds.right = anchor.x + (drawable.getIntrinsicWidth() + 1) / 2;

				bounds.top = anchor.y - (drawable.getIntrinsicHeight());
				bounds.bottom = anchor.y;
			}
		}

		return bounds;
	}
}
