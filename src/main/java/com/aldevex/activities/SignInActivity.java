/*
 * Hosts the sign-in fragment and routes its three outcomes. Success sets RESULT_OK and, unless the
 * caller asked for a return, opens the favourites screen. Cancel sets RESULT_CANCELED, and
 * register opens the registration screen. Screens are found by name through the application, and a
 * name that cannot be resolved is only logged.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.fragments.SignInFragment;

/**
 * Signs the user in. Started for a result ("com.aldevex.NEEDTORETURN") it returns RESULT_OK to the
 * caller; otherwise it goes on to the account screen, at once when the user is signed in already.
 */
public class SignInActivity extends BaseFragmentActivity implements SignInFragment.SignInListener
{
	private static final String TAG = SignInActivity.class.getSimpleName();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The loggedIn preference skips the form entirely. The success path runs with null
		// credentials, which it never reads, and the activity finishes before any fragment is
		// added.
		if( getSharedPreferences( "APP_PREFS", MODE_PRIVATE ).getBoolean( "loggedIn", false ) )
		{
			onSignInSuccessful( null, null );
			return;
		}

		// A fragment restored after recreation is reused; the listener is set on both paths.
		SignInFragment fragment = (SignInFragment) getSupportFragmentManager().findFragmentById( android.R.id.content );
		if( fragment == null )
		{
			fragment = (SignInFragment) BaseApplication.getInstance().createFragment( SignInFragment.class.getSimpleName() );
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, fragment ).commit();
		}
		fragment.setListener( this );
	}

	@Override
	public void onSignInSuccessful( String username, String password )
	{
		// The result is set before finish so the caller receives RESULT_OK whichever branch runs.
		setResult( RESULT_OK );
		if( !getIntent().getBooleanExtra( "com.aldevex.NEEDTORETURN", false ) )
		{
			startScreen( "activities.FavoritesActivity" );
		}
		finish();
	}

	@Override
	public void onSignInCancelled()
	{
		setResult( RESULT_CANCELED );
		finish();
	}

	@Override
	public void onRegisterButtonClicked()
	{
		startScreen( "activities.RegisterActivity" );
	}

	private void startScreen( String name )
	{
		try
		{
			startActivity( new Intent( this, BaseApplication.getInstance().findClass( name ) ) );
		}
		catch( ClassNotFoundException ex )
		{
			Log.e( TAG, "Could not find " + name, ex );
		}
	}
}
