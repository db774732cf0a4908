/*
 * Shows the map legend by adding MapLegendFragment.newInstance(true) to the content view on first
 * creation only; after recreation the fragment manager restores the existing fragment, and adding
 * again would stack a duplicate.
 */
package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.fragments.MapLegendFragment;

public class MapLegendActivity extends BaseFragmentActivity
{
	
	private static final String TAG = MapLegendActivity.class.getSimpleName();
	
	/* (non-Javadoc)
	 * @see com.aldevex.activities.BaseFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		if( savedInstanceState == null )
		{
			MapLegendFragment fragment = 
					MapLegendFragment.newInstance( true );
			
			if( fragment != null )
			{
				this.getSupportFragmentManager().beginTransaction().add( android.R.id.content, fragment ).commit();
			}
		}
	}
}
