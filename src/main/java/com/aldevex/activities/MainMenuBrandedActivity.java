/*
 * Main-menu variant for agent branding: each onResume reads the saved "agentId" from APP_PREFS,
 * and when an agent is set and branding is not hidden a BrandingTask runs for it; otherwise
 * openMainMenu replaces this screen with the main menu class found by name. Subclasses choose the
 * menu-parameter bundle and default layout through the two overrides.
 */
package com.aldevex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;

public class MainMenuBrandedActivity extends MainMenuActivity
{
    private static final String TAG = MainMenuBrandedActivity.class.getSimpleName();

    @Override
    protected void onResume() 
    {
    	super.onResume();

		SharedPreferences prefs = 
				getSharedPreferences( "APP_PREFS", Context.MODE_PRIVATE );
        
        // "0" is the default when no agent id is stored, and is treated as no agent.
        String agentId = prefs.getString( "agentId", "0" );  

		if( !"0".equals( agentId ) && !BrandConfig.getInstance().isBrandingHidden() )
		{
			new BrandingTask().execute( new String[]{ agentId } );	
		}
		else
		{
			openMainMenu();
		}        	
		
    }
    
    protected void openMainMenu()
    {
    	try
		{
			BaseApplication baseApp = (BaseApplication)MainMenuBrandedActivity.this
					.getApplicationContext();
			
			Intent intent = new Intent( this.getApplicationContext(), 
					baseApp.findClass( "activities.MainMenuActivity" ) );
		
			// CLEAR_TOP plus finish keeps this branded screen off the back stack; on
			// ClassNotFoundException neither runs and the screen stays.
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );	
			
			this.startActivity( intent );
			this.finish();
		}
		catch( ClassNotFoundException ex )
		{
			Log.e( TAG, "Could not find main menu activity", ex );
		}
    }
    
    @Override
    protected Bundle getMenuParameters( BrandConfig config )
    {
    	return config.getBundle( "mraMainMenuBranded" );
    }
    
    @Override
    protected void setMenuLayout( int resourceId )
    {
    	// A resource id of 0 means none was configured, so the default agent layout is used.
    	if( resourceId == 0 )
    	{
		   this.setContentView(R.layout.mainmenu_agent);
    	}
    	else
    	{
    		this.setContentView( resourceId );
    	}
    }

}
