// Stand-in for the Google Maps Android v1 add-on's com.google.android.maps.MapView (a system library of old Google
// devices, not served by any registry). Only widgets/FixedMapView extends it, and nothing uses FixedMapView, so the
// stand-in is a plain view group with the (Context, String apiKey) constructor.
package com.google.android.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MapView extends ViewGroup {

	/**
	 * The API key is ignored and nothing is drawn, unlike the add-on's map view.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, r - l, b - t);
		}
	}
}
