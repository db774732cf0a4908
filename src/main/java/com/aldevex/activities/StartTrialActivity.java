/*
 * Lets a signed-in user start a trial by entering an email address. onCreate fills the email field
 * from the launching intent's trialEmail extra, or from AgentSubscription when that extra is
 * absent. The submit button runs SubmitTrialTask with the stored username and the email, but only
 * when a username is stored and the email passes validation. The task calls beginTrial and then
 * getAgentSubscription off the main thread and marks the trial status. On success the activity
 * returns RESULT_OK and closes; on failure it shows an error dialog and stays open for another
 * try.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.apis.mra.MraHttpApi;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.EmailIntents;

import java.io.IOException;

public class StartTrialActivity extends BaseActivity {
	private static final String logTag = StartTrialActivity.class.getSimpleName();
	
	/**
	 * Background task whose result is the Exception caught during registration, or null on
	 * success; onPostExecute casts it back to Exception for handleResult.
	 */
	private class SubmitTrialTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        public Object doInBackground(Object[] params) {
            return registerTrial((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
        	handleResult((Exception) result);
        }

        @Override
        public void onPreExecute() {
        	progressDialog = ProgressDialog.show(StartTrialActivity.this, "", 
        	        "Starting your trial...");
        	progressDialog.setCancelable(true);
        	// Backing out of the progress dialog cancels the task, so AsyncTask skips
        	// onPostExecute and neither the error dialog nor finish follows.
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	    public void onCancel(DialogInterface dialog) { cancel(true); }
        	});
        }

        /**
         * params[0] is the username and params[1] the email. With fewer than two values nothing is
         * sent and null is returned, which handleResult treats as success.
         */
        public Exception registerTrial(String ... params) {
        	Exception error = null;
        	try {
        		if (params.length > 1) {
        			MraHttpApi.getInstance().beginTrial(params[0], params[1]);
        			// The subscription is fetched again with the password saved under APP_PREFS,
        			// or an empty string if none is saved; the trial is marked only after both
        			// calls return.
        			SharedPreferences prefs = getSharedPreferences("APP_PREFS", 0);
                    String password = prefs.getString("password", "");
                    MraHttpApi.getInstance().getAgentSubscription(params[0], password);
    				AgentSubscription.setTrialStatus(true);
        		}
        		return null;
        	} catch(IOException e) {
        		error = e;
        		Log.e(logTag, "", e);
        	} catch (AldeVexException e) {
        		error = e;
        		Log.e(logTag, "", e);
			}
        	
        	return error;
        }	
        
        public void handleResult(Exception error) {
        	if (progressDialog != null) {
        		progressDialog.dismiss();
        	}
        	
        	if (!isCancelled()) {
	        	if (error != null) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(StartTrialActivity.this);
	        		// The error dialog cannot be cancelled, so the user must press Ok, and the
	        		// activity stays open for another attempt.
	        		builder.setCancelable(false);
	        		builder.setTitle(getString(R.string.trial_dialog_error_title))
	        		.setMessage(getString(R.string.trial_dialog_error_message))
	        		.setPositiveButton("Ok", null)
	        		.show();
	        	} else {
	        		setResult(RESULT_OK);
	        		finish();
	        	}
        	}
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_start_trial);
    	// Default result, so leaving with back or after a failed attempt reports RESULT_CANCELED;
    	// only a successful trial overwrites it.
    	setResult(RESULT_CANCELED);
    	
    	final SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
    	
    	String trialEmail = "";
    	if (getIntent() != null) {
    		trialEmail = getIntent().getStringExtra("trialEmail");
    	}
    	// An absent or empty trialEmail extra falls back to the email held by AgentSubscription.
    	if (TextUtils.isEmpty(trialEmail)) {
    		trialEmail = AgentSubscription.getTrialEmail();
    	}
    	
    	final EditText emailField = (EditText)findViewById(R.id.email_field);
    	if (emailField != null) {
    		emailField.setText(trialEmail);
    	}
    	
    	ImageView poweredByImage = (ImageView)findViewById(R.id.trial_powered_by_homespotter);
    	if (poweredByImage != null) {
    		BitmapDrawable bmap = new BitmapDrawable(getResources(), 
				BitmapFactory.decodeResource(getResources(), R.drawable.powered_by_homespotter));
    		// Tints the decoded bitmap with the button background color; SRC_ATOP keeps
    		// transparent pixels transparent and recolors the rest.
    		int color = getResources().getColor(R.color.colored_button_background);
    		bmap.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    		poweredByImage.setImageDrawable(bmap);
    	}
    	
    	View submitButton = findViewById(R.id.trial_submit_button);
    	if (submitButton != null) {
    		submitButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				String username =  prefs.getString("username", "");
    				// With no stored username the click does nothing, not even an alert.
    				if (!TextUtils.isEmpty(username) && emailField != null) {
    					String email = emailField.getText().toString();
    					
    					if (EmailIntents.isValidEmail(email)) {
    						new SubmitTrialTask().execute(new String[]{username, email});
    					} else {
    						AlertDialog.Builder builder = new AlertDialog.Builder(StartTrialActivity.this);
    		        		builder.setTitle("Invalid Email")
    		        		.setMessage("Please verify that the email address you entered is correct and try again.")
    		        		.setNeutralButton("Ok", null)
    		        		.show();
    					}
    				}
    			}
    		});
    	}
    }


}
