/*
 * Reacts to two callbacks. Updated criteria open the property map with the criteria as an extra,
 * and the contacts entry opens the contact list. Both screens are found by class name through the
 * application; if a class is missing, the error is logged and nothing opens.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;

/**
 * The agent's property carts from the main menu. A chosen cart opens on the map; the contacts
 * entry opens the contact list.
 */
public class CartsActivity extends MlsCartsActivity
{
	private static final String TAG = CartsActivity.class.getSimpleName();

	@Override
	public void onSearchCriteriaUpdated( FilterCriteria filterCriteria )
	{
		Intent intent = screenIntent( "activities.PropertyMapActivity" );
		if( intent != null )
		{
			intent.putExtra( "com.aldevex.FILTER_CRITERIA", filterCriteria );
			startActivity( intent );
		}
	}

	@Override
	public void onCartSelected( String cartId )
	{
		// The match ignores case, and any other cart id does nothing here.
		if( "contactCartIdButton".equalsIgnoreCase( cartId ) )
		{
			Intent intent = screenIntent( "activities.MyContactsActivity" );
			if( intent != null )
			{
				startActivity( intent );
			}
		}
	}

	private Intent screenIntent( String name )
	{
		try
		{
			return new Intent( this, BaseApplication.getInstance().findClass( name ) );
		}
		catch( ClassNotFoundException ex )
		{
			Log.e( TAG, "Could not find " + name, ex );
			return null;
		}
	}
}
