package com.aldevex.maps.marker;

import com.aldevex.maps.ValueHolder;

/**
 * This pairs the annotation data with the map marker it is drawn as.
 */
class MarkerItem extends ValueHolder<com.google.android.gms.maps.model.c_2> {
	private com.google.android.gms.maps.model.c_2 marker;
	
	public MarkerItem(Object data, com.google.android.gms.maps.model.c_2 marker) {
		super(data);
		this.marker = marker;
	}
	
	public com.google.android.gms.maps.model.c_2 getMarker() {
		return this.marker;
	}
}
