/*
 * Behaves as its parent branded menu but reads parameters from the "mraMainMenuBrandedMore" bundle
 * and falls back to the mainmenu_agent_more layout when the resource id is 0.
 */
package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.config.BrandConfig;

public class MainMenuBrandedMoreActivity extends MainMenuBrandedActivity
{

	@Override
    protected Bundle getMenuParameters( BrandConfig config )
    {
    	return config.getBundle( "mraMainMenuBrandedMore" );
    }
    
    @Override
    protected void setMenuLayout( int resourceId )
    {
    	if( resourceId == 0 )
    	{
    		this.setContentView(R.layout.mainmenu_agent_more);
    	}
    	else
    	{
    		this.setContentView( resourceId );
    	}
    }	
}
