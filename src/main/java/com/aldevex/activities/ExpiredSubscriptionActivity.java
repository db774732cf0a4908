/*
 * Shows an email field prefilled from the intent's "trialEmail" extra, or from
 * AgentSubscription.getTrialEmail() when that extra is empty. On submit, a valid address is sent
 * to the server by a background SendTrialEmailTask. The task shows a cancelable progress dialog,
 * and cancelling the dialog cancels the task. On success, pressing Ok in the result dialog
 * finishes the activity with RESULT_OK; on error the dialog only closes.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.apis.mra.MraHttpApi;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.EmailIntents;

import java.io.IOException;

/**
 * The activity that displays when an Agent's subscription has expired
 * and prompts them to enter their email address to receive a free trial.
 *
 */
public class ExpiredSubscriptionActivity extends BaseActivity {

	/** Used for logging. */
	private static final String TAG = ExpiredSubscriptionActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expired_subscription);
		
		String trialEmail = "";
		if(getIntent() != null) {
			trialEmail = getIntent().getStringExtra("trialEmail");
		}
		if(TextUtils.isEmpty(trialEmail)) {
			trialEmail = AgentSubscription.getTrialEmail();
		}
		
		final EditText emailField = (EditText) findViewById(R.id.email_field);
		if(emailField != null) {
			emailField.setText(trialEmail);
		}
		
		ImageView poweredByView = (ImageView) findViewById(R.id.trial_powered_by_homespotter);
		if(poweredByView != null) {
			BitmapDrawable image = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.powered_by_homespotter));
			int color = getResources().getColor(R.color.colored_button_background);
			// SRC_ATOP keeps the image's own transparency and paints the button color over its
			// visible pixels, so the logo takes that color.
			image.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			poweredByView.setImageDrawable(image);
		}
		
		View submitButton = findViewById(R.id.trial_submit_button);
		if(submitButton != null) {
			submitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(emailField != null) {
						String email = emailField.getText().toString();
						// An empty field does nothing at all; only a non-empty address that fails
						// validation shows the invalid-email dialog.
						if(!TextUtils.isEmpty(email)) {
							if(EmailIntents.isValidEmail(email)) {
								new SendTrialEmailTask().execute(new String[]{email});
							} else {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExpiredSubscriptionActivity.this);
								alertDialog.setTitle("Invalid Email")
									.setMessage("Please verify that the email address you entered is correct and try again.")
									.setNeutralButton("Ok", null)
									.show();
							}
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Raw AsyncTask whose background step returns an Exception or null. Here null means the
	 * request succeeded or that no address was given.
	 */
	private class SendTrialEmailTask extends AsyncTask {
		
		private ProgressDialog progressDialog;
		
		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(ExpiredSubscriptionActivity.this, "", "Sending email now...", true, true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// After cancel, AsyncTask runs onCancelled instead of onPostExecute, so no
					// result dialog follows a cancelled send.
					SendTrialEmailTask.this.cancel(true);
				}
			});
		}

		@Override
		public Object doInBackground(Object[] params) {
			return sendEmail((String[])params);
		}
		
		@Override
		public void onPostExecute(Object result) {
			onEmailSent((Exception)result);
		}

		public Exception sendEmail(String ... params) {
			Exception error = null;
			try
			{
				// Only the first address is sent. An empty array sends nothing and is reported as
				// success.
				if(params.length > 0) {
					MraHttpApi api = MraHttpApi.getInstance();
					api.notifyExpiredSubscription(params[0]);
				}
				
			} catch (IOException ioe) {
				// IOException and AldeVexException are logged and returned as the error that
				// selects the failure dialog.
				error = ioe;
				Log.e(TAG, "", error);
			} catch (AldeVexException mras) {
				error = mras;
				Log.e(TAG, "", error);
			}
			return error;
		}
		
		public void onEmailSent(Exception error) {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if(!isCancelled()) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExpiredSubscriptionActivity.this);
				// The dialog cannot be dismissed by back or an outside tap, so the user must press
				// Ok. On success that button is what finishes the activity.
				alertDialog.setCancelable(false);
				if(error != null) {
					alertDialog.setTitle(getString(R.string.trial_dialog_error_title))
						.setMessage(getString(R.string.trial_dialog_error_message))
						.setPositiveButton("Ok", null);
				} else {
					alertDialog.setTitle(getString(R.string.trial_dialog_success_title))
						.setMessage(getString(R.string.trial_dialog_success_message))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();
							}
						});
				}
				alertDialog.show();
			}
		}
	}
}
