/*
 * Picks the map type by probing the package manager for the Google Play services package, then
 * maps a type to its fragment: MarkerMapFragment for GOOGLE_MAPS_V2 and OsmMapFragment for every
 * other type.
 */
package com.aldevex.maps;

import android.content.Context;
import android.content.pm.PackageManager;

import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.marker.MarkerMapFragment;
import com.aldevex.maps.overlay.OsmMapFragment;

/**
 * Chooses the map implementation for the device: Google Maps where Google Play services is
 * installed, OpenStreetMap everywhere else.
 */
public final class MapProvider {

	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public enum MapProviderType {
		GOOGLE_MAPS_V1,
		GOOGLE_MAPS_V2,
		OSM
	}

	private MapProvider() {
	}

	public static MapProviderType getMapProviderType(Context context) {
		try {
			// Only installation is checked, not version or enabled state; the lookup throws
			// NameNotFoundException when the package is absent.
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return MapProviderType.GOOGLE_MAPS_V2;
		} catch (PackageManager.NameNotFoundException e) {
			return MapProviderType.OSM;
		}
	}

	/**
	 * The v1 add-on has no fragment of its own, so it gets the OpenStreetMap one.
	 */
	public static MraMapFragment createFragment(MapProviderType type) {
		if (type == MapProviderType.GOOGLE_MAPS_V2) {
			return new MarkerMapFragment();
		}
		return new OsmMapFragment();
	}
}
