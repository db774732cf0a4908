/*
 * Hosts HomeSpotterFragment under the tag "homespotter", finishes when the fragment reports a
 * dismiss timeout, and routes Back to closing the details overlay before leaving.
 */
package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.BaseApplication;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.search.HomeDetails;

public class HomeSpotterActivity extends BaseFragmentActivity
{
	
	private HomeSpotterFragment fragment;
	
	/* (non-Javadoc)
	 * @see com.aldevex.activities.BaseFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// A fresh launch creates and tags the fragment; after recreation the tag lookup points the
		// field at the instance the fragment manager restored.
		if( savedInstanceState == null )
		{
			fragment = (HomeSpotterFragment) BaseApplication.getInstance().createFragment( HomeSpotterFragment.class.getSimpleName() );
			if( fragment != null )
			{
				this.getSupportFragmentManager().beginTransaction().add( android.R.id.content, fragment, "homespotter" ).commit();
			}			
		}
		else
		{
			fragment = (HomeSpotterFragment) this.getSupportFragmentManager().findFragmentByTag( "homespotter" );
		}
	}
	
	/* (non-Javadoc)
	 * @see com.aldevex.activities.BaseFragmentActivity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The listener is set in onResume, so it is attached again each time the activity returns
		// to the foreground, including after recreation.
		if( fragment != null )
		{
			fragment.setDismissListener( new HomeSpotterFragment.DismissListener()
			{
				
				@Override
				public void onDismissTimeout()
				{
					finish();
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		// The first Back press with the overlay open only closes it; a later press leaves the
		// activity.
		if( fragment != null && fragment.isDetailsOverlayShown() )
		{
			// clearing the shown home closes the details overlay
			fragment.showDetails( (HomeDetails) null );
		}
		else
		{
			super.onBackPressed();
		}
	}
	
}
