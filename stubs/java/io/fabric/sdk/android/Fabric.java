// Stand-in for the Fabric SDK's io.fabric.sdk.android.Fabric (not served by any registry). Starts nothing and
// records nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

	private Fabric() {
	}

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
