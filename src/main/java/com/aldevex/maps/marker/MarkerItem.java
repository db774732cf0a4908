/*
 * Wraps a map Marker together with its data object, which is handed to ValueHolder.
 */
package com.aldevex.maps.marker;

import com.aldevex.maps.ValueHolder;
import com.google.android.gms.maps.model.Marker;

class MarkerItem extends ValueHolder<Marker> {
	private Marker marker;
	
	public MarkerItem(Object data, Marker marker) {
		super(data);
		this.marker = marker;
	}
	
	public Marker getMarker() {
		return this.marker;
	}
}
