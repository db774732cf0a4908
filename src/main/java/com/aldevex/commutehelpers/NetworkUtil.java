/*
 * Reports whether the device currently has a connected active network, using ConnectivityManager.
 * A missing active network info counts as offline.
 */
package com.aldevex.commutehelpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * @return true if an active network is connected
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
