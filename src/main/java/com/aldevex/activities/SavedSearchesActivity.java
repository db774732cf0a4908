/*
 * Shows a SavedSearchesDialogFragment in the content area and acts on the criteria it reports back
 * through SearchCriteriaListener. When the activity was started for a result, it returns the
 * criteria to the caller and finishes. Otherwise it opens the map activity, resolved by name
 * through the application, and passes the criteria along.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.fragments.SavedSearchesDialogFragment;
import com.aldevex.models.SavedSearch;

import java.util.Arrays;

/**
 * Lists saved searches (those passed in, or the user's own) and opens the one chosen on the map,
 * or hands its criteria back when started for a result.
 */
public class SavedSearchesActivity extends BaseFragmentActivity implements SavedSearchesDialogFragment.SearchCriteriaListener
{
	private static final String TAG = SavedSearchesActivity.class.getSimpleName();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// A fragment restored after recreation is reused. The listener is set on both paths, so a
		// restored fragment also reports back to this activity.
		SavedSearchesDialogFragment fragment = (SavedSearchesDialogFragment) getSupportFragmentManager().findFragmentById( android.R.id.content );
		if( fragment == null )
		{
			Parcelable[] searches = getIntent().getParcelableArrayExtra( "com.aldevex.SAVED_SEARCHES" );
			// The extra comes back typed as Parcelable[], so it is copied into a SavedSearch[] of
			// the same length. A missing extra passes null to the fragment.
			fragment = SavedSearchesDialogFragment.newInstance( searches != null
					? Arrays.copyOf( searches, searches.length, SavedSearch[].class ) : null );
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, fragment ).commit();
		}
		fragment.setListener( this );
	}

	@Override
	public void onSearchCriteriaUpdated( FilterCriteria criteria )
	{
		// getCallingActivity is non-null only when this activity was started with
		// startActivityForResult. In that case it answers the caller instead of opening the map.
		if( getCallingActivity() != null )
		{
			Intent data = new Intent();
			data.putExtra( "com.aldevex.FILTER_CRITERIA", criteria );
			setResult( RESULT_OK, data );
			finish();
			return;
		}

		try
		{
			Intent intent = new Intent( this, BaseApplication.getInstance().findClass( "activities.PropertyMapActivity" ) );
			intent.putExtra( "com.aldevex.FILTER_CRITERIA", criteria );
			startActivity( intent );
		}
		catch( ClassNotFoundException ex )
		{
			// A map class that cannot be resolved is only logged, and the activity stays open.
			Log.e( TAG, "Could not find property map activity", ex );
		}
	}
}
