/*
 * Base for plain activities: it sets screen orientation, starts crash reporting and wraps the
 * context for Calligraphy fonts. It pairs lifecycle hooks, so Flurry sessions run from onStart to
 * onStop and cookie syncing from onResume to onPause. It also offers an error dialog that can
 * finish the activity when dismissed, and an empty dismissDialog hook that onPause calls.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;

import io.fabric.sdk.android.Fabric;

public class BaseActivity extends Activity {
	/**
	 * Read at the start of onCreate, so a subclass must set it before calling super.onCreate;
	 * tablets rotate with the sensor regardless.
	 */
	protected boolean allowSensorRotation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (BaseApplication.getInstance().isTablet() || allowSensorRotation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Crash reporting is set up before super.onCreate runs.
		Fabric.with(this, new Crashlytics());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissDialog();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Empty here; subclasses override it to close their own dialogs, since onPause calls it.
	 */
	protected void dismissDialog() {
	}

	protected void showErrorDialog(String message, final boolean finishOnDismiss) {
		showErrorDialog(getString(R.string.error), message, finishOnDismiss);
	}

	protected void showErrorDialog(String title, String message, final boolean finishOnDismiss) {
		// No dialog is shown once the activity is finishing. With finishOnDismiss true, pressing
		// OK also finishes the activity.
		if (!isFinishing()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(title);
			alert.setMessage(message);
			alert.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (finishOnDismiss) {
						BaseActivity.this.finish();
					}
				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();
			BrandConfig config = BrandConfig.getInstance();
			// The title tint is applied after show, and only when the brand flag is on.
			if (config.getFlag("mraUseBrandedDialogColors")) {
				int color = getResources().getColor(R.color.primary_color);
				config.tintDialogTitle(getResources(), dialog, color);
			}
		}
	}
}
