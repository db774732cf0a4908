/*
 * Keeps the annotation markers in its own list and serves them to the osmdroid itemized overlay
 * through createItem and size, which both read that list. addItem only appends, so refresh or
 * clear must run populate before the base overlay sees the new items. A single tap on the map
 * clears focus and reports the tapped point in degrees. A tap on an item reports a new entry
 * wrapping that item.
 */
package com.aldevex.maps.overlay;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.aldevex.maps.ValueHolder;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

class AnnotationOverlay extends org.osmdroid.views.overlay.ItemizedOverlay<AnnotationItem> {
	interface ItemTapListener {
		void onMapTapped(double lat, double lon);
		void onAnnotationTapped(AnnotationEntry item);
	}

	List<AnnotationItem> items = new ArrayList<AnnotationItem>();
	ItemTapListener listener;

	@Override
	protected AnnotationItem createItem(int i) {
		return getAnnotationItem(i);
	}

	public AnnotationOverlay(Drawable defaultMarker, ResourceProxy resourceProxy, ItemTapListener listener) {
		super(defaultMarker, resourceProxy);
		this.listener = listener;
	}

	/**
	 * The marker is anchored at the bottom center, so the drawable's bottom edge sits on the geo
	 * point.
	 */
	void addItem(double lat, double lon, Object data, Drawable drawable, boolean isFavorite) {
		GeoPoint p = new GeoPoint(lat, lon);
		AnnotationItem item = new AnnotationItem(p, data, isFavorite);

		// anchor the marker at its bottom center
		item.setMarker(boundToHotspot(drawable, OverlayItem.HotspotPlace.BOTTOM_CENTER));
		items.add(item);
	}

	/**
	 * Linear search by equals on the data. It returns the first match wrapped in a new entry, or
	 * null when data is null or nothing matches.
	 */
	ValueHolder findAnnotation(Object data) {
		if(data != null) {
			int count = items.size();

			for(int i = 0; i < count; i++) {
				AnnotationItem item = items.get(i);

				if(data.equals(item.getData())) {
					return new AnnotationEntry(item.getData(), item);
				}
			}
		}

		return null;			
	}

	void selectAnnotation(ValueHolder item) {
		// Null, or any holder this overlay did not create, clears the focus.
		if(item == null || !(item instanceof AnnotationEntry)) {
			// clear the focused item
			setFocus((AnnotationItem)null);
		} else {
			AnnotationItem annotationItem = ((AnnotationEntry)item).getItem();

			if(annotationItem != null) {
				setFocus(annotationItem);
			}
		}
	}

	void refresh() {
		this.populate();
	}

	void clear() {
		items.clear();
		populate();
	}

	protected AnnotationItem getAnnotationItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean onSnapToItem(int x, int y, android.graphics.Point snapPoint, org.osmdroid.api.IMapView mapView) {
		// Returning false turns off snapping to items.
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		// clear the focused item
		setFocus((AnnotationItem)null);
		
		if(listener != null) {
			org.osmdroid.api.IGeoPoint p = mapView.getProjection().fromPixels(e.getX(), e.getY());
			// E6 integers become degrees, e.g. 52520000 gives 52.52.
			listener.onMapTapped(p.getLatitudeE6() / 1.0e6, p.getLongitudeE6() / 1.0e6);
		}

		return super.onSingleTapConfirmed(e, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		if(listener != null) {
			AnnotationItem item = items.get(index);
			listener.onAnnotationTapped(new AnnotationEntry(item.getData(), item));
		}

		// Returning false leaves the tap unconsumed by this override.
		return false;
	}
}
