/*
 * Shows an expired-trial screen where the user confirms an email address and sends it through the
 * MRA HTTP API so a trial-expiry notice can be delivered. onCreate fills the email field, tints
 * the logo and wires the submit button. A valid address starts SendTrialEmailTask, which shows a
 * cancelable progress dialog, makes the network call off the main thread and then reports success
 * or failure in a dialog. Only on success does tapping Ok set RESULT_OK and finish, so a caller
 * that started this screen for a result can tell a sent notice from a dismissal.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.apis.mra.MraHttpApi;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.EmailIntents;

import java.io.IOException;

public class ExpiredTrialActivity extends BaseActivity
{
	private static final String TAG = ExpiredTrialActivity.class.getSimpleName();
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_expired_trial );
		
		BaseApplication.getInstance().getSharedPreferences( "APP_PREFS", Context.MODE_PRIVATE );
		
		String trialEmail = "";
		if( this.getIntent() != null )
		{
			trialEmail = this.getIntent().getStringExtra("trialEmail");
		}
		// The intent's "trialEmail" extra wins when it is non-empty; a missing or empty extra
		// falls back to the email stored by AgentSubscription.
		if( TextUtils.isEmpty(trialEmail) )
		{
			trialEmail = AgentSubscription.getTrialEmail();
		}
		
		final EditText emailField = (EditText)this.findViewById( R.id.email_field );
		if( emailField != null )
		{
			emailField.setText( trialEmail );
		}
		
		ImageView homespotterLogo = (ImageView)this.findViewById( R.id.trial_powered_by_homespotter );
		if( homespotterLogo != null )
		{
			BitmapDrawable hsLogo = new BitmapDrawable( 
					this.getResources(), 
					BitmapFactory.decodeResource( this.getResources(), R.drawable.powered_by_homespotter ) );
			
			int tintColor = this.getResources().getColor( R.color.colored_button_background );
			
			// SRC_ATOP paints the tint color only over the logo's opaque pixels, so transparent
			// areas stay transparent and the logo takes the button color.
			hsLogo.setColorFilter( new PorterDuffColorFilter( tintColor, PorterDuff.Mode.SRC_ATOP ) );
			homespotterLogo.setImageDrawable( hsLogo );
		}
		
		View submit = this.findViewById( R.id.trial_submit_button );
		if( submit != null )
		{
			submit.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					if( emailField != null )
					{
						String emailAddress = emailField.getText().toString();
						// Empty input does nothing at all; only non-empty text that fails
						// isValidEmail gets the invalid-email alert.
						if( !TextUtils.isEmpty( emailAddress ) )
						{
							if( EmailIntents.isValidEmail( emailAddress ) )
							{
								new SendTrialEmailTask().execute(emailAddress);
							}
							else
							{
								new AlertDialog.Builder( ExpiredTrialActivity.this )
									.setTitle("Invalid Email")
									.setMessage( "Please verify that the email address you entered is correct and try again.")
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
	 * Returns the caught exception, or null on success, instead of throwing, so the UI-thread
	 * callback can pick the dialog from the returned value.
	 */
	private class SendTrialEmailTask extends AsyncTask<String,Void,Exception>
	{
		private ProgressDialog progressDialog;
		
		@Override
		protected Exception doInBackground( String... addresses )
		{
			return sendEmail( addresses );
		}
		
		@Override
		protected void onPostExecute( Exception result )
		{
			showResult( result );
		}
		
		/**
		 * Runs on the UI thread before doInBackground; cancelling the progress dialog calls
		 * cancel(true), which marks the task cancelled so no result dialog is shown afterwards.
		 */
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show( ExpiredTrialActivity.this,  "", "Sending email now...", true, true );
			progressDialog.setCancelable( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					SendTrialEmailTask.this.cancel( true );
				}
			});
			
		}
		
		/**
		 * Only addresses[0] is sent; an empty array makes no call and returns null, which counts
		 * as success. IOException and AldeVexException are logged and returned; other exceptions
		 * are not caught here.
		 */
		protected Exception sendEmail( String... addresses )
		{
			Exception result = null;
			try
			{
				if( addresses.length > 0 )
				{
					MraHttpApi.getInstance().notifyExpiredTrial( addresses[ 0 ] );  // send expired email...
				}
			}
			catch( IOException ie )
			{
				result = ie;
				Log.e( TAG, "", result );
			}
			catch( AldeVexException me )
			{
				result = me;
				Log.e( TAG, "", result );
			}
			
			return result;
		}
		
		protected void showResult( Exception result )
		{
			if( progressDialog != null )
			{
				progressDialog.dismiss();
			}
			
			// A cancelled task shows nothing, so the user who backed out of the progress dialog is
			// not shown a late result.
			if( !this.isCancelled() )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( ExpiredTrialActivity.this );
				
				// Non-cancelable so the user must tap Ok; on success this is the only way to reach
				// setResult and finish.
				builder.setCancelable( false );
				
				if( result != null )
				{
					builder.setTitle( ExpiredTrialActivity.this.getString( R.string.trial_dialog_error_title ) )
						.setMessage( ExpiredTrialActivity.this.getString( R.string.trial_dialog_error_message ) )
						.setPositiveButton( "Ok", null );
				}
				else
				{
					builder.setTitle( ExpiredTrialActivity.this.getString( R.string.trial_dialog_success_title ) )
						.setMessage( ExpiredTrialActivity.this.getString( R.string.trial_dialog_success_message ) )
						.setPositiveButton( "Ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{	
								ExpiredTrialActivity.this.setResult( RESULT_OK );
								ExpiredTrialActivity.this.finish();
							}
						} );
				}
				
				builder.show();
			}
		}
	}	
}
