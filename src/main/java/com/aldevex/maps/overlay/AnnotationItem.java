/*
 * Map marker item that carries caller data and a favorite flag. It turns the overlay's state bits
 * into drawable states so one marker drawable can show pressed, selected, focused and favorite
 * looks.
 */
package com.aldevex.maps.overlay;

import android.graphics.drawable.Drawable;

import com.aldevex.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class AnnotationItem extends OverlayItem {
	Object data;
	boolean favorite;

	public AnnotationItem(GeoPoint point, Object data, boolean isFavorite) {
		super(null, null, point);
		this.data = data;
		this.favorite = isFavorite;
	}

	public Object getData() {
		return data;
	}

	@Override
	public Drawable getMarker(int stateBitset) {
		// pressed = 1, selected = 2, focused = 4
		int[] states = new int[4];
		// j counts the filled slots. The array holds at most four states, and unused trailing
		// slots stay zero.
		int j = 0;

		if((stateBitset & 1) > 0) {
			states[j++] = android.R.attr.state_pressed;
		}
		if((stateBitset & 2) > 0) {
			states[j++] = android.R.attr.state_selected;
		}
		if((stateBitset & 4) > 0) {
			states[j++] = android.R.attr.state_focused;
		}

		if(favorite) {
			states[j++] = R.attr.state_favorite;
		}

		mMarker.setState(states);
		return mMarker;
	}

}
