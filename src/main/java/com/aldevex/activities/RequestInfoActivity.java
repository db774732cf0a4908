/*
 * Shows a RequestInfoFragment dialog for the listing and request type passed in the intent, and
 * finishes the activity once the back stack is empty. The dialog is pushed onto the back stack
 * when shown, so dismissing it pops that entry and closes the screen.
 */
package com.aldevex.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.aldevex.fragments.RequestInfoFragment;
import com.aldevex.search.IHomeAnnotation;

/**
 * Phone host of the request-information (or request-a-showing) dialog for one listing; closes
 * when the dialog does.
 */
public class RequestInfoActivity extends BaseFragmentActivity
{
	private static final String TAG = RequestInfoActivity.class.getSimpleName();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		final FragmentManager fm = getSupportFragmentManager();
		// The listener is registered on every creation, including after recreation. A dialog
		// restored by the fragment manager therefore still closes the activity when it leaves the
		// back stack.
		fm.addOnBackStackChangedListener( new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				if( fm.getBackStackEntryCount() == 0 )
				{
					finish();
				}
			}
		} );

		// After recreation the fragment manager restores the dialog and its back-stack entry
		// itself. Showing it again here would stack a second copy.
		if( savedInstanceState == null )
		{
			IHomeAnnotation annotation = getIntent().getParcelableExtra( "ANNOTATION" );
			boolean forShowing = getIntent().getBooleanExtra( "REQUEST_A_SHOWING", false );
			RequestInfoFragment fragment = RequestInfoFragment.getInstance( annotation, forShowing, null );
			fragment.show( fm.beginTransaction().addToBackStack( TAG ), TAG );
		}
	}
}
