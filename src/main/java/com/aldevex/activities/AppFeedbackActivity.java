/*
 * Shows a dialog-styled screen where the user types feedback and, when a brand flag allows it, an
 * email address, then sends both in the background. Tapping submit hides the button, reveals the
 * status line and starts FeedbackSubmitTask. The task publishes a progress string into that status
 * line and builds a message from the text plus app version, device name, SDK level and a
 * timestamp. It hands that message to FeedbackApi. On success the screen hides the keyboard and
 * finishes; on failure the status line turns into an error message.
 */
package com.aldevex.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.FeedbackApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AppFeedbackActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = AppFeedbackActivity.class.getSimpleName();
	protected View submitButton;
	protected View closeButton;
	protected EditText feedbackField;
	protected EditText emailField;
	protected TextView statusMessage;
	/**
	 * Read in onCreate to decide whether the email field is shown.
	 */
	private BrandConfig featureFlags = BrandConfig.getInstance();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout inflates with the dimmed dialog
		// style.
		setTheme(R.style.FragmentDialog_Dimmed);
		setContentView(R.layout.app_feedback_dialog);

		submitButton = findViewById(R.id.submit_button);
		closeButton = findViewById(R.id.close_button);
		feedbackField = (EditText) findViewById(R.id.app_feedback_field);
		statusMessage = (TextView) findViewById(R.id.app_feedback_status_message);

		// emailField stays null unless this flag is on, which is why onClick checks it before
		// reading it.
		if (featureFlags.getFlag("mraAppFeedbackIncludeEmail")) {
			emailField = (EditText) findViewById(R.id.app_feedback_email_field);
			emailField.setVisibility(View.VISIBLE);
			emailField.setHint("email address (optional)");
		}

		submitButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == submitButton) {
			feedbackField.clearFocus();
			String feedback = feedbackField.getText().toString().trim();
			// With no email field the address is an empty string, which later selects the
			// one-argument task call.
			String email = emailField == null ? "" : emailField.getText().toString().trim();
			// Whitespace-only input counts as empty: "  " trims to length 0 and only shows the
			// toast.
			if (feedback.length() > 0) {
				// hide submit button and show the status message
				submitButton.setVisibility(View.GONE);
				statusMessage.setVisibility(View.VISIBLE);
				// submit the feedback
				FeedbackSubmitTask task = new FeedbackSubmitTask();
				// The trimmed values only decide whether to send and how many arguments to pass;
				// the task receives the field text as entered. Passing two arguments makes
				// sendFeedback add a "Submitted by" line.
				if (email.length() > 0) {
					task.execute(feedbackField.getText().toString(), emailField.getText().toString());
				}
				else {
					task.execute(feedbackField.getText().toString());
				}
			}
			else {
				Toast toast = Toast.makeText(getApplicationContext(), "The feedback field was empty. Please add some feedback, it is very helpful for us!", Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (v == closeButton) {
			closeScreen();
		}
	}

	/**
	 * Hides the soft keyboard using the feedback field's window token before finishing, so it does
	 * not stay up after the dialog closes. Used both by the close button and after a successful
	 * send.
	 */
	protected void closeScreen() {
		InputMethodManager inpmgr  = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inpmgr.hideSoftInputFromWindow(feedbackField.getWindowToken(), 0);
		finish();
	}

	/**
	 * sendFeedback runs off the main thread, while onProgressUpdate and onPostExecute run on the
	 * main thread, so all status view changes happen in those two callbacks.
	 */
	protected class FeedbackSubmitTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return sendFeedback(params);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			showResult(success);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showProgress(values);
		}

		protected Boolean sendFeedback(String... params) {
			// Stays false unless FeedbackApi reports success, so any exception below gives a
			// failed result rather than null.
			Boolean success = false;
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
			// A fixed GMT-5:00 offset ignores daylight saving; with the 12-hour pattern, a send at
			// 18:30 UTC prints its time part as 01:30:00 PM.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT-5:00"));
			String timestamp = sdf.format(new Date());
			//get the SDK version
			int os = Build.VERSION.SDK_INT;
			//get the app version
            String version = "Unknown";
            try {
                PackageManager manager = AppFeedbackActivity.this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(AppFeedbackActivity.this.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {}
			try {
				// Hands the progress text to onProgressUpdate, which sets it on the status line
				// from the main thread.
				publishProgress(getString(R.string.app_feedback_submit_progress));
				FeedbackApi api = new FeedbackApi();
				String message = "";
				// params[0] is the feedback and params[1], when present, the email. The message is
				// the feedback, then "Version <version> on <device>, OS <sdk>", then either
				// "Submitted by: <email>" and "on: <timestamp>" or a single "Submitted on:
				// <timestamp>" line.
				if (params.length > 1) {
					message = params[0] + "\nVersion " + version + " on " + getDeviceName() + ", OS " + os + "\nSubmitted by: " + params[1] + "\non: " + timestamp;
				}
				else {
					message = params[0] + "\nVersion " + version + " on " + getDeviceName() + ", OS " + os + "\nSubmitted on: " + timestamp;
				}
                Log.e(TAG, message);
				success = api.sendFeedback(message);
			}
			catch (Exception e) {
				Log.e(TAG, "Exception in submitting app feedback: ", e);
			}
			return success;
		}

		protected void showProgress(String... values) {
			statusMessage.setText(values[0]);
		}

		protected void showResult(Boolean success) {
			// On failure the status line switches to the error color and text; on success the
			// screen closes through closeScreen.
			if (!success) {
				statusMessage.setTextColor(getResources().getColor(R.color.app_feedback_error_text));
				statusMessage.setText(R.string.app_feedback_submit_error);
			}
			else {
				closeScreen();
			}
		}
	}

	/**
	 * Avoids repeating the manufacturer when the model already begins with it: manufacturer "acme"
	 * with model "acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1". The
	 * startsWith check is case-sensitive.
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalizeFirst(model);
		} else {
			return capitalizeFirst(manufacturer) + " " + model;
		}
	}


	/**
	 * Uppercases only the first character and turns null or empty input into an empty string;
	 * "acme" becomes "Acme", and "Acme" is returned unchanged.
	 */
	private String capitalizeFirst(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
