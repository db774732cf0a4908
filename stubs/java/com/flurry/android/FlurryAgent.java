// Stand-in for the Flurry Analytics SDK's com.flurry.android.FlurryAgent (not served by any registry in the
// form the app calls). Records nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	/**
	 * Ignores its arguments, where the real agent starts a session for this API key.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
