/*
 * Hosts CartsListFragment, optionally filtered to one contact, and serves as its CartsListener;
 * the search-criteria and cart-selection callbacks do nothing here, and errors with a message are
 * shown in an error dialog.
 */
package com.aldevex.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.fragments.CartsListFragment;

public class MlsCartsActivity extends BaseFragmentActivity implements CartsListFragment.CartsListener
{
	protected CartsListFragment fragment;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );

		if( savedInstanceState == null ) 
		{
			fragment = (CartsListFragment) BaseApplication.getInstance()
					.createFragment( CartsListFragment.class.getSimpleName() );
			if( fragment != null ) 
			{
				String contactId = this.getIntent().getStringExtra( "com.aldevex.CONTACT_ID" );
				// Without the "com.aldevex.CONTACT_ID" extra no filter is set and the fragment
				// keeps its default list.
				if( contactId != null )
				{
					fragment.setCartFilter( contactId );
				}
				
				this.getSupportFragmentManager().beginTransaction().add( android.R.id.content, fragment ).commit();
			}
		}
	}

	@Override
	public void onSearchCriteriaUpdated( FilterCriteria filterCriteria ) 
	{
	}

	@Override
	public void onCartSelected( String cartId )
	{
		
	}

	@Override
	public void onError( String message, boolean error ) 
	{
		// Null or empty messages are dropped without a dialog.
		if( !TextUtils.isEmpty( message ) ) 
		{
			this.showErrorDialog( message, error );
		}
	}
	
}
