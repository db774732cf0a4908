/*
 * Base for fragment activities with the same orientation, crash reporting, font wrapping, Flurry
 * and cookie-sync lifecycle as the plain base. isStarted tracks the span between onStart and
 * onStop and gates the dialogs. alertDialog holds the latest dialog, which dismissDialog closes on
 * pause. When the brand requires an agent subscription, a local broadcast receiver is registered
 * in onResume while a trial is active. It reacts to an "expiredTrial" broadcast by sending the
 * user to the agent login screen.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.CookieSyncManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.AgentSubscription;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * True only between onStart and onStop; both dialog methods show nothing outside that window.
	 */
	private boolean isStarted;
	private boolean requiresSubscription;
	/**
	 * The latest error or login dialog; showing a new one replaces this reference.
	 */
	private AlertDialog alertDialog;
	private BroadcastReceiver expiredTrialReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike the plain base, there is no opt-in for sensor rotation on phones.
		setRequestedOrientation(BaseApplication.getInstance().isTablet() ?
				ActivityInfo.SCREEN_ORIENTATION_SENSOR :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Fabric.with(this, new Crashlytics());

		BrandConfig config = BrandConfig.getInstance();
		// The receiver exists only when this flag is on; onResume and onPause check the same flag
		// before touching it.
		requiresSubscription = config.getFlag("mraRequireAgentSubscription");
		if (requiresSubscription) {
			expiredTrialReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only broadcasts whose timeMessage extra is true open the login screen, with
					// expiredTrial set.
					boolean time = intent.getBooleanExtra("timeMessage",  false);
					if (time) {
						startAgentLoginActivity(true);
					}
				}
			};
		}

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
		isStarted = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		if (requiresSubscription) {
			// Registered only while a trial is active, so with no active trial no expiry broadcast
			// is received.
			if (AgentSubscription.isTrialActive()) {
				LocalBroadcastManager.getInstance(this).registerReceiver(expiredTrialReceiver, new IntentFilter("expiredTrial"));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissDialog();
		CookieSyncManager.getInstance().stopSync();
		if (requiresSubscription) {
			// Unregistered on every pause when subscriptions are required, matching the
			// registration in onResume.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(expiredTrialReceiver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		isStarted = false;
	}

	/**
	 * Deletes depth first, removing a directory's children before the directory itself, since a
	 * non-empty directory cannot be deleted. Only successful deletions are logged; a failed delete
	 * is silent.
	 */
	public static void deleteTemporaryImages(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for(File child : children) {
				deleteTemporaryImages(child);
			}
		}
		boolean deleted = file.delete();
		if (deleted) {
			Log.d(BaseFragmentActivity.class.getSimpleName(), "Successfully deleted the temporary image file " + file.getPath());
		}
	}

	protected void showErrorDialog(String message, final boolean finishOnDismiss) {
		showErrorDialog(getString(R.string.error), message, finishOnDismiss);
	}

	protected void showErrorDialog(String title, String message, final boolean finishOnDismiss) {
		if (isStarted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setMessage(message).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (finishOnDismiss) {
						BaseFragmentActivity.this.finish();
					}
				}
			});
			// A dialog still on screen is dismissed before the field is overwritten, so only one
			// error dialog shows at a time.
			if (alertDialog != null && alertDialog.isShowing()) {
				dismissDialog();
			}
			alertDialog = builder.create();
			alertDialog.show();
			BrandConfig config = BrandConfig.getInstance();
			if (config.getFlag("mraUseBrandedDialogColors")) {
				int color = getResources().getColor(R.color.primary_color);
				config.tintDialogTitle(getResources(), alertDialog, color);
			}
		}
	}

	protected void showLoginAlertDialog(int title, int message) {
		showLoginAlertDialog(title, getString(message));
	}

	protected void showLoginAlertDialog(int title, String message) {
		// The dialog is not cancelable, so OK is the only way out. OK opens the login activity
		// resolved by name, or MainMenuActivity if that lookup throws, for a result with request
		// code 1.
		if (!isFinishing() && isStarted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setCancelable(false).setMessage(message).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					try {
						BaseApplication bApp = BaseApplication.getInstance();
						Class aClass = bApp.findClass("activities.AgentLoginActivity");
						intent = new Intent(BaseFragmentActivity.this, aClass);
					}
					catch (ClassNotFoundException e) {
						intent = new Intent(BaseFragmentActivity.this, MainMenuActivity.class);
					}
					startActivityForResult(intent, 1);
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
			BrandConfig config = BrandConfig.getInstance();
			if (config.getFlag("mraUseBrandedDialogColors")) {
				int color = getResources().getColor(R.color.primary_color);
				config.tintDialogTitle(getResources(), alertDialog, color);
			}
		}
	}

	/**
	 * Closes whichever dialog was shown last; does nothing when no dialog has been shown yet.
	 */
	protected void dismissDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	protected void startAgentLoginActivity() {
		startAgentLoginActivity(false);
	}


	/**
	 * If the login class cannot be resolved, this logs and returns without starting anything.
	 * Otherwise the activity is started for result code 1 with expiredTrial as an extra and the
	 * clear-top and clear-task flags set.
	 */
	protected void startAgentLoginActivity(boolean expiredTrial) {
		Class  searchClass;
		try {
			searchClass = BaseApplication.getInstance().findClass("activities.AgentLoginActivity");
		}
		catch (ClassNotFoundException e) {
			Log.e(BaseFragmentActivity.class.getSimpleName(), "Property search criteria activity class not found");
			return;
		}
		Intent intent = new Intent(this, searchClass);
		intent.putExtra("expiredTrial", expiredTrial);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(intent, 1);
	}

}
