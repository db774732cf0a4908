/*
 * Shows a grey splash screen with an optional brand logo, then opens HomeSpotterActivity after one
 * second and finishes. Its static helpers let other screens check the device before starting:
 * checkRequirements tests in turn for a compass, a back-facing camera and enabled location
 * providers, shows a dialog for the first one missing, and otherwise calls launchHomeSpotter.
 * launchHomeSpotter opens this splash when the brand has a logo configured, and
 * HomeSpotterActivity directly when it has none.
 */
package com.aldevex.activities.homespotter;

import com.aldevex.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldevex.BaseApplication;
import com.aldevex.activities.BaseActivity;
import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.config.BrandConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HomeSpotterSplashActivity extends BaseActivity {

	/**
	 * Time in milliseconds that the splash stays up before navigateRunnable fires.
	 */
	final int splashDelayMillis = 1000;

	protected ImageView logoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout layout = new RelativeLayout(getApplicationContext());
		layout.setLayoutParams(params);

		View background = new View(getApplicationContext());
		background.setBackgroundColor(0xFFCCCCCC);
		background.setLayoutParams(params);

		ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params3.addRule(RelativeLayout.CENTER_VERTICAL);

		logoView = new ImageView(getApplicationContext());
		logoView.setLayoutParams(params2);

		BrandConfig appConfig = BrandConfig.getInstance();
		// Without a configured logo the image view stays empty and only the grey background shows.
		if (appConfig.hasValue("mraHomeSpotterLogo")) {
			logoView.setImageResource(appConfig.getIntValue("mraHomeSpotterLogo"));
		}

		layout.addView(background);
		layout.addView(logoView);

		setContentView(layout);

		// A Handler made here is bound to the main thread's looper, so the runnable is delivered
		// there after splashDelayMillis.
		final Handler navigationHandler = new Handler();
		navigationHandler.removeCallbacks(navigateRunnable);
		navigationHandler.postDelayed(navigateRunnable, splashDelayMillis);
	}

	public static void checkRequirements(final Context context) {
		// The location check runs only after the compass and camera checks pass, and only the
		// first failing check shows a dialog.
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (!hasCompass(context)) {
			showRequirementDialog(context, R.string.no_compass_available_title, R.string.no_compass_available_message);
		} else if (!hasCamera(context)) {
			showRequirementDialog(context, R.string.no_camera_available_title, R.string.no_camera_available_message);
		} else if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getBrandedString(context, R.string.homespotter_location_disabled));
			builder.setPositiveButton(context.getString(R.string.settings_page), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(i);
				}
			});
			builder.setNegativeButton(context.getString(R.string.cancel), null);
			builder.show();
		} else if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getBrandedString(context, R.string.homespotter_gps_disabled));
			builder.setPositiveButton(context.getString(R.string.settings_page), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(i);
				}
			});
			builder.setNegativeButton(context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchHomeSpotter(context);
				}
			});
			builder.show();
		} else {
			launchHomeSpotter(context);
		}
	}

	/**
	 * From API 9, the cameras are listed through reflection and the result is true only if one
	 * faces back. Any reflection error leaves it false. From API 5 to 8 it falls back to the
	 * camera system feature, and below API 5 a camera is assumed.
	 */
	@SuppressWarnings("deprecation")
	protected static boolean hasCamera(final Context context) {
		boolean hasCamera = true;

		if (Build.VERSION.SDK_INT >= 9) {
			hasCamera = false;

			try {
				final Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
				final Object cameraInfo = cameraInfoClass.getConstructor().newInstance();
				final Method getNumberOfCameras = Camera.class.getMethod("getNumberOfCameras");
				final Method getCameraInfo = Camera.class.getMethod("getCameraInfo", int.class, cameraInfoClass);

				// The Camera methods are static, so they are invoked with a null receiver.
				final Integer numberOfCameras = (Integer) getNumberOfCameras.invoke(null);

				final Field facing = cameraInfoClass.getField("facing");
				// The constant is read from the static field, hence getInt(null).
				final Integer CAMERA_FACING_BACK = cameraInfoClass.getField("CAMERA_FACING_BACK").getInt(null);

				for (int i = 0; i < numberOfCameras; i++) {
					// The same CameraInfo object is refilled for each index rather than allocating
					// one per camera.
					getCameraInfo.invoke(null, i, cameraInfo);
					if (facing.getInt(cameraInfo) == CAMERA_FACING_BACK) {
						hasCamera = true;
						break;
					}
				}
			} catch (Exception e) { }
		} else if (Build.VERSION.SDK_INT >= 5) {
			hasCamera = false;

			try {
				final PackageManager pm = context.getPackageManager();
				final Method hasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", String.class);
				hasCamera = (Boolean) hasSystemFeature.invoke(pm, PackageManager.FEATURE_CAMERA);
			} catch (Exception e) { }
		}

		return hasCamera;
	}

	protected static boolean hasCompass(final Context context) {
		final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// A compass counts as present when the device has a magnetic field sensor.
		return (sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
	}

	/**
	 * Replaces each literal "Home Spotter" in the resource text with the configured brand, e.g.
	 * with brand "X", "Home Spotter needs GPS" becomes "X needs GPS". The text is unchanged when
	 * no brand is set.
	 */
	protected static String getBrandedString(final Context context, final int stringResId) {
		final BrandConfig appConfig = BrandConfig.getInstance();

		String resString = context.getString(stringResId);
		String app = appConfig.getString("mraHomeSpotterBrand");
		if (app != null) {
			resString = resString.replace("Home Spotter", app);
		}

		return resString;
	}

	protected static void showRequirementDialog(final Context context, final int title, final int message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// The OK button only closes the dialog; nothing is launched afterward.
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		builder.show();
	}

	protected static void launchHomeSpotter(final Context context) {
		final BrandConfig appConfig = BrandConfig.getInstance();

		// The same logo key that decides whether the splash shows a logo also decides whether the
		// splash is used at all.
		String className = appConfig.hasValue("mraHomeSpotterLogo") ? "activities.homespotter.HomeSpotterSplashActivity" : "activities.HomeSpotterActivity";
		BaseApplication ba = BaseApplication.getInstance();
		try {
			// The short class name is resolved through BaseApplication.findClass; if it cannot be
			// found, the error is logged and no screen opens.
			Intent intent = new Intent(context, ba.findClass(className));
			context.startActivity(intent);
		} catch (ClassNotFoundException e) {
			Log.e("HomeSpotterActivity", "Could not find Home Spotter activity");
		}
	}

	/**
	 * A Runnable that will navigate to the necessary activity at a set time period after the splash screen is initially launched/shown
	 */
	private Runnable navigateRunnable = new Runnable() {
		@Override
		public void run() {
			// Starting the next activity is wrapped in runOnUiThread so it runs on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getApplicationContext(), HomeSpotterActivity.class);
					startActivity(intent);
					// Finishing removes the splash from the back stack, so Back from Home Spotter
					// does not return to it.
					finish();
				}
			});
		}
	};
}
