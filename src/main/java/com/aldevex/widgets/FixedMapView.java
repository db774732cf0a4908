package com.aldevex.widgets;

import android.graphics.Canvas;

import com.google.android.maps.MapView;

public class FixedMapView extends MapView {

	protected FixedMapView() {
		super(null, null);
	}

	@Override
	public void draw(Canvas canvas) {
		// Any exception thrown while drawing is dropped so the frame is skipped.
		try {
			super.draw(canvas);
		} catch (Exception e) { // ignored
		}
	}

}
