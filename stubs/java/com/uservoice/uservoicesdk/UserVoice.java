// Stand-in for the UserVoice Android SDK's com.uservoice.uservoicesdk.UserVoice (not served by any registry):
// keeps the configuration; there is no portal to open, so launching shows nothing.
package com.uservoice.uservoicesdk;

import android.content.Context;

public final class UserVoice {

	private static Config config;

	private UserVoice() {
	}

	public static void init(Config config, Context context) {
		UserVoice.config = config;
	}

	public static void launchUserVoice(Context context) {
	}
}
