/*
 * Hosts the AccountFragment on a fresh launch and serves as its listener, turning its button
 * callbacks into navigation. Target activities are looked up by name through
 * BaseApplication.findClass; the favorites and saved-search paths fall back to the bundled classes
 * when lookup fails, while logout only logs the failure.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.fragments.AccountFragment;

public class FavoritesActivity extends BaseFragmentActivity implements AccountFragment.AccountListener
{
	private static final String TAG = FavoritesActivity.class.getSimpleName();
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding again would stack a second copy.
        if( savedInstanceState == null )
        {
	        AccountFragment fragment = (AccountFragment)BaseApplication.getInstance().createFragment( AccountFragment.class.getSimpleName() );
	        if( fragment != null )
	        {
	        	fragment.setListener( this );
	        	this.getSupportFragmentManager().beginTransaction().add( android.R.id.content, fragment ).commit();
	        }
        }
    }
	
	@Override
	public void onAccountLogoutButtonClicked()
	{
		try
		{
			BaseApplication baseApp = (BaseApplication)FavoritesActivity.this
					.getApplicationContext();
			
			startActivity( new Intent( this.getApplicationContext(), 
					baseApp.findClass( "activities.SignInActivity" ) ) );
		}
		catch( Exception ex )
		{
			Log.e( TAG, "Could not start sign-in activity", ex );
		}
		
		// Runs even when the sign-in activity could not be resolved, so logout always closes this
		// screen.
		this.finish();
	}
	
	@Override
	public void onAccountFavoriteButtonClicked( FilterCriteria criteria )
	{
		Class<?> propertyMapActivityClass;
		
		try
		{
			BaseApplication baseApp = (BaseApplication)FavoritesActivity.this
					.getApplicationContext();
			
			propertyMapActivityClass = baseApp.findClass( "activities.PropertyMapActivity" );
		}
		catch( Exception ex )
		{
			propertyMapActivityClass = PropertyMapActivity.class;
		}
		
		FlurryAgent.logEvent("ViewSavedFavorites");
		
		Intent intent = new Intent( this.getApplicationContext(), 
				propertyMapActivityClass );
		
		// The map screen receives the chosen favorites criteria under this extra key.
		intent.putExtra( "com.aldevex.FILTER_CRITERIA", criteria );
		
		this.startActivity( intent );		
	}
	
	@Override
	public void onAccountSavedSearchButtonClicked()
	{
		Class<?> savedSearchActivityClass;
		
		try
		{
			BaseApplication baseApp = (BaseApplication)FavoritesActivity.this
					.getApplicationContext();
			
			savedSearchActivityClass = baseApp.findClass( "activities.SavedSearchesActivity" );
		}
		catch( Exception ex )
		{
			savedSearchActivityClass = SavedSearchesActivity.class;
		}
		
		startActivity( new Intent( FavoritesActivity.this, savedSearchActivityClass ) );
	}

}
