/*
 * Decides when to prompt the user to rate the app, using three flags in APP_PREFS, and shows the
 * prompt that links to the app store page. dateFirstLaunched marks the start of the current
 * waiting period and is reset each time the prompt is shown. askInMoreDays is set once the prompt
 * has been shown or declined; after that the wait is a fixed 28 days. dontShowAgain, set when the
 * user chooses to rate, stops every later prompt.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.aldevex.R;

import java.util.Arrays;

public class RateAppDialog {

	public static void showRateDialogIfDue(final Context context, int daysInBackground) {
		SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		boolean alreadyRated = prefs.getBoolean("dontShowAgain", false);

		if (!alreadyRated) {
			final SharedPreferences.Editor editor = prefs.edit();
			// 1000*60*60*24 = 86,400,000 fits in an int before being widened. Because day is a
			// long, fourWeeks (2,419,200,000) and daysInBackground * day are computed as longs and
			// do not overflow.
			final long day = 1000 * 60 * 60 * 24;
			final long fourWeeks = day * 28;

			long dateFirstLaunched = prefs.getLong("dateFirstLaunched", 0L);
			// 0 means no date has been stored yet. The first call stores the current time, so with
			// daysInBackground above 0 no prompt appears on that call.
			if (dateFirstLaunched == 0L) {
				dateFirstLaunched = System.currentTimeMillis();
				editor.putLong("dateFirstLaunched", dateFirstLaunched);
			}

			long now = System.currentTimeMillis();
			boolean askingAgain = prefs.getBoolean("askInMoreDays", false);
			boolean lotsaDaysAgo = (now >= (dateFirstLaunched + fourWeeks));
			// With daysInBackground 7, weekAgo turns true 7 days after the stored date.
			// lotsaDaysAgo turns true after 28 days.
			boolean weekAgo = (now >= (dateFirstLaunched + (daysInBackground * day)));

			// weekAgo represents whether that number of days have passed since the first launch.
			// askingAgain represents whether they've already been bothered with the dialog before (we don't want to bug them repeatedly)
			if (weekAgo && !askingAgain) {
				editor.putBoolean("askInMoreDays", true);
				editor.putLong("dateFirstLaunched", System.currentTimeMillis());
				showRateDialog(context);
			} else if (lotsaDaysAgo && askingAgain) {
				editor.putLong("dateFirstLaunched", System.currentTimeMillis());
				showRateDialog(context);
			}

			// Commits synchronously on every call, which also saves a newly recorded first-launch
			// date when no dialog is shown.
			editor.commit();
		}
	}

	public static void showRateDialog(final Context context) {
		String[] amazonDevices = new String[]{"KFAPWA", "KFSOWI", "KFTHWA", "KFAPWI", "KFJWI", "KFJWA", "KFTHWI"};
		// Build.MODEL must exactly equal one of these codes. A match switches both the message and
		// the store link.
		final boolean isAmazon = Arrays.asList(amazonDevices).contains(Build.MODEL);
		
		final AlertDialog rateDialog = new AlertDialog.Builder(context).create();
		rateDialog.setTitle(context.getString(R.string.rate_app_title));
		rateDialog.setMessage(context.getString(isAmazon ? R.string.rate_kindle_app_message : R.string.rate_app_message));
		rateDialog.setCancelable(true);
		rateDialog.setCanceledOnTouchOutside(true);

		rateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.rate_app_no_thanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				// "No thanks" only sets askInMoreDays, so the 28-day prompts continue. Cancelling
				// with back or an outside touch writes nothing.
				editor.putBoolean("askInMoreDays", true);
				editor.commit();
			}
		});
		
		rateDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.rate_app_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				// Committed before the store is launched, so prompts stop even if the launch
				// fails.
				editor.putBoolean("dontShowAgain", true);
				editor.commit();
				
				try {
					if (isAmazon){
						// Both store links carry this app's package name. If no app can handle the
						// URI, the catch shows a toast instead.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + context.getPackageName())));
					} else {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
					}
				} catch (Exception e) {
                    Toast.makeText(context, "Please install Android Market on your device", Toast.LENGTH_SHORT).show();
                }
			}
		});
		
		rateDialog.show();
	}

}
