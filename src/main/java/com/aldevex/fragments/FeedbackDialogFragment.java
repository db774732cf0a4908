/*
 * Collects free-text app feedback and an optional email, then sends them with FeedbackApi on a
 * background AsyncTask. submitFeedback checks that the text is not empty, switches the submit
 * button to a loading state and starts SubmitFeedbackTask. The task adds the app version, device
 * name, OS level and a timestamp to the message. It publishes a status line and then either shows
 * an error in the dialog or thanks the user and dismisses the dialog. The fields set in
 * createContentView are shared by submitFeedback and the task's UI callbacks.
 */
package com.aldevex.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.FeedbackApi;
import com.aldevex.util.DrawableUtil;
import com.aldevex.widgets.ProgressTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FeedbackDialogFragment extends BaseDialogFragment {

	private EditText feedbackField;
	private EditText emailField;
	private TextView statusMessage;
	private View submitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forces alert mode, so BaseDialogFragment builds this dialog through createAlertDialog
		// from the layout inflated below.
		setIsAlertDialog(true);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_feedback_dialog, container, false);
		final BrandConfig config = BrandConfig.getInstance();
		
		ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
		closeButton.setImageDrawable(DrawableUtil.loadTintedDrawable(getContext(), R.drawable.close_button, 
				getResources().getColor(R.color.default_title_text_color)));
		
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}});
		
		View button = view.findViewById(R.id.submit_button);
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitFeedback();
			}});
		
		feedbackField = (EditText) view.findViewById(R.id.app_feedback_field);
		statusMessage = (TextView) view.findViewById(R.id.app_feedback_status_message);
		submitButton = view.findViewById(R.id.submit_button);
		
		// The email field stays null unless this brand flag is on; in that case it is shown and
		// prefilled from the "email" preference, which defaults to "".
		if (config.getBoolean("mraAppFeedbackIncludeEmail")) {
			emailField = (EditText) view.findViewById(R.id.app_feedback_email_field);
			emailField.setVisibility(View.VISIBLE);
			emailField.setHint("Email address (optional)");
			if (getContext() != null) {
				final SharedPreferences prefs = getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
				final String email = prefs.getString("email", "");
				emailField.setText(email);
			}
		}

		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Drops the window's title bar so that only the layout is shown.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void submitFeedback() {
		feedbackField.clearFocus();
		EditText emailEditText = null;
		
		// The trimmed text decides whether anything is sent, but the task gets the untrimmed field
		// text.
		String feedback = feedbackField.getText().toString().trim();	

		if (emailField != null) {
			emailEditText = emailField;
		}
		
		// Without an email field the email counts as "", so only the feedback text is sent.
		String email = (emailEditText == null) ? "" : emailField.getText().toString().trim();

		if (feedback.length() > 0) {
			if (submitButton instanceof ProgressTextView) {
				statusMessage.setVisibility(View.INVISIBLE);
				((ProgressTextView) submitButton).updateLoading(true, "Sending feedback...");
			} else {
				submitButton.setVisibility(View.GONE);
				statusMessage.setVisibility(View.VISIBLE);
			}
		
			final SubmitFeedbackTask task = new SubmitFeedbackTask();
			// The task tells the two cases apart by the number of arguments: one for feedback
			// only, two when an email was given. The email is checked after trimming but sent
			// untrimmed.
			if (email.length() > 0) {
				task.execute(new String[]{feedbackField.getText().toString(), emailField.getText().toString()});
			} else {
				task.execute(new String[]{feedbackField.getText().toString()});
			}
		} else {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), "The feedback field was empty. Please add some feedback, it is very helpful for us!", Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	public String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the maker name: for manufacturer "abc", model "abc-9" gives "Abc-9",
	  // while model "z9" gives "Abc z9".
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}

	/**
	 * Null or empty input gives "". Only the first character is uppercased, so "abc" becomes "Abc"
	 * and "ABC" is returned unchanged.
	 */
	private String capitalize(String s) {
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
	
	@SuppressLint("SimpleDateFormat")
	protected class SubmitFeedbackTask extends AsyncTask<String, String, Boolean> {
		protected Boolean doInBackground(String... args) {
			// The timestamp uses a fixed GMT-5 offset and a 12-hour clock with an AM/PM marker, so
			// it does not depend on the device's time zone.
			SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
			sf.setTimeZone(TimeZone.getTimeZone("GMT-5:00"));
	        final String date = sf.format(new Date());
	        int osVersion = Build.VERSION.SDK_INT;
	        // Sent as-is when the package lookup below throws NameNotFoundException.
	        String version = "Unknown";
	        // The application, not the fragment's activity, which is gone once the dialog closes.
	        BaseApplication app = BaseApplication.getInstance();
            PackageInfo pInfo;
			try {
				pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				
			}
            
			Boolean result = false;
			// Any exception from building or sending the message leaves result false, so the user
			// sees the send-error message.
			try {
				// The status text is published from the background thread and set on the status
				// view by onProgressUpdate on the UI thread.
				publishProgress(app.getString(R.string.app_feedback_submit_progress));
				final FeedbackApi api = new FeedbackApi();
				String feedbackMessage;
				
				if (args.length > 1) {
					// With an email the message ends with "Submitted by: <email>" and then "on:
					// <date>"; without one it ends with "Submitted on: <date>".
					feedbackMessage = args[0] + "\nVersion " + version + " on " + getDeviceName() + ", OS " + osVersion + "\nSubmitted by: " + args[1] + "\non: " + date;
				} else {
					feedbackMessage = args[0] + "\nVersion " + version + " on " + getDeviceName() + ", OS " + osVersion + "\nSubmitted on: " + date;
				}
				result = api.sendFeedback(feedbackMessage);
			} catch (Exception e) {}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A dialog closed while sending shows no result.
			if (!isAdded()) {
				return;
			}
			showResult(result);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			showStatus(values);
		}

		protected void showStatus(String... values) {
			statusMessage.setText(values[0]);
		}

		protected void showResult(Boolean result) {
			// On failure the loading state is cleared and the status line shows the error text in
			// the error color, so the user can try again. On success a toast thanks the user and
			// the dialog is dismissed.
			if (!result) {
				if (submitButton instanceof ProgressTextView) {
					((ProgressTextView) submitButton).setIsLoading(false);
					statusMessage.setVisibility(View.VISIBLE);
				}
				statusMessage.setTextColor(getResources().getColor(R.color.app_feedback_error_text));
				statusMessage.setText(R.string.app_feedback_submit_error);
			} else {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Thank you for submitting your feedback!", Toast.LENGTH_LONG);
				toast.show();
				dismiss();
			}
		}

	};
	
}
