// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.model.Marker (not served by any
// public registry): a marker held by the map stand-in, with its id, position and image.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

	private final String id;
	/**
	 * The position is fixed here, while the real marker can be moved with setPosition and has a
	 * title, a snippet and an info window.
	 */
	private final LatLng position;
	private BitmapDescriptor icon;
	private final List<Marker> owner;
	private final View view;

	public Marker(String id, MarkerOptions options, List<Marker> owner, View view) {
		this.id = id;
		this.position = options.getPosition();
		this.icon = options.getIcon();
		this.owner = owner;
		this.view = view;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		view.invalidate();
	}

	public void remove() {
		owner.remove(this);
		view.invalidate();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Marker && id.equals(((Marker) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
