/*
 * Shows an OK-only message dialog built from string resources, and checks whether the device
 * reports a magnetic field sensor.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.aldevex.R;

public class DialogUtils {

	public static void showMessage(Context context, int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		// The handler is empty because pressing an AlertDialog button already closes the dialog.
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// dismiss
			}
		});
		builder.show();
	}

	public static boolean hasMagneticSensor(Context context) {
		// determine whether a magnetic field sensor exists
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// getDefaultSensor returns null when the device has no sensor of that type.
		return (sensor != null);
	}

}
