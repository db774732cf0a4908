/*
 * Static helper only: the private constructor blocks instances, and encode hands its work wholly
 * to Android's Base64.
 */
package com.aldevex.util;

import android.util.Base64;

/**
 * Base64 text for binary values, e.g. the credentials of a basic authorization header.
 */
public final class Base64Utils {

	private Base64Utils() {
	}

	/**
	 * Standard Base64 with padding and no line breaks.
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
