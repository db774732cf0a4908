/*
 * Holds two developer helpers. One swaps the backend host in a URL for an override host saved in
 * APP_PREFS under "developmentToolUrl". The other opens the developer tool dialog after seven taps
 * on a view, showing a countdown toast on each tap before that.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.favorites.MultiTapDetector;
import com.aldevex.fragments.DevToolFragment;

public class DevToolTrigger {

	public static String applyDevUrlOverride(String url) {
		String endpointOverride = null;

		BaseApplication application = BaseApplication.getInstance();
		SharedPreferences devPrefs = application.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		endpointOverride = devPrefs.getString("developmentToolUrl", "");

		if (!TextUtils.isEmpty(endpointOverride)) {
			if (url != null) {
				// The environments list URL is never rewritten, so it still goes to the fixed host
				// while an override is set. The https prefix is tried before the http one, and the
				// rest of the path after the host is kept.
				if (!url.contains("https://rest.backend.example/info/environments")) {
					if (url.contains("https://rest.backend.example")) {
						url = url.replace("https://rest.backend.example", endpointOverride);
					} else if (url.contains("http://rest.backend.example")) {
						url = url.replace("http://rest.backend.example", endpointOverride);
					}
				}
			}
		}

		return url;
	}

	@SuppressWarnings("deprecation")
	public static void enableDevTool(final Context context, View view, final android.support.v4.app.FragmentManager fragmentManager) {
		final MultiTapDetector detector = new MultiTapDetector(new MultiTapDetector.TapListener() {
			// Kept across taps so that each new countdown toast cancels the one before it instead
			// of stacking.
			private Toast toast;

			@Override
			public void onTapComplete() {
				DevToolFragment devToolFragment = DevToolFragment.newInstance();
				devToolFragment.setIsAlertDialog(true);
				devToolFragment.setDialogTitle(BaseApplication.getInstance().getString(R.string.dev_tool));
				devToolFragment.show(fragmentManager, "DevTool");
			}

			@Override
			public void onTapsRemaining(int tapCount) {
				if (toast != null) {
					toast.cancel();
				}

				toast = android.widget.Toast.makeText(context, "Development Tool in " + tapCount, Toast.LENGTH_SHORT);
				toast.show();
				// Hides the toast after 500 ms. The runnable reads the field when it fires, so it
				// may cancel a newer toast than the one shown here.
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						toast.cancel();
					}
				}, 500);
			}
		});

		// Before the seventh tap, onTapsRemaining receives the number of taps still needed.
		detector.setRequiredTaps(7);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The detector's result decides whether the touch event counts as consumed.
				return detector.onTouchEvent(event);
			}
		});
	}

}
