// Stand-in for Google Play services Maps API v2 com.google.android.gms.maps.MapsInitializer (not served by any
// public registry). The map stand-in needs no set-up, so initialising always succeeds (0 = ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return 0;
	}
}
