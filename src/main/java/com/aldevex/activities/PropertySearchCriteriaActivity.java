/*
 * Shows a search-criteria form and hands the chosen filter on to the property map screen. On first
 * creation it builds a SearchCriteriaFragment by name through the application, seeds it with any
 * FilterCriteria passed in the launching intent, and adds it as the whole content view. Every
 * update callback ends in the three-argument overload, which stores the filter on the application,
 * then starts the map activity and closes this one. Cancelling just closes the activity.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.search.HomeOptions;

public class PropertySearchCriteriaActivity extends BaseFragmentActivity implements SearchCriteriaFragment.SearchCriteriaListener {

	protected static final String logTag = PropertySearchCriteriaActivity.class.getSimpleName();

	/** Called when the Activity is first created */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        // Skipped on restore because the fragment manager brings back the fragment already added,
        // so adding it again would stack a second copy.
        if ( savedInstanceState == null) {
        
        	BaseApplication context = BaseApplication.getInstance();
        
	        String fragmentName = SearchCriteriaFragment.class.getSimpleName();
	
	        SearchCriteriaFragment searchCriteria = (SearchCriteriaFragment)context.createFragment(fragmentName);
	        if (searchCriteria != null) {
	        	
	            Bundle extras = getIntent().getExtras();
	        	if (extras != null) {
	        		FilterCriteria criteria = (FilterCriteria)extras.getParcelable("com.aldevex.FILTER_CRITERIA");
	        		if (criteria != null)
	        			searchCriteria.setSearchCriteria(criteria);
	        	}
	            	
		        // Display the search criteria fragment
		        getSupportFragmentManager().beginTransaction().add(android.R.id.content, searchCriteria).commit();
	        }
        }
    }
	
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filter, HomeOptions.SearchItem location) {
		// The location item is not used here; the call is passed on as a location update.
		onSearchCriteriaUpdated(filter, true);
	}
	
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filter, boolean isLocationUpdate) {
		// Both flags are fixed here, so the isLocationUpdate argument has no effect on what
		// follows.
		onSearchCriteriaUpdated(filter, true, false);
	}
	
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filter, boolean isLocationUpdate, boolean isHelpSearch) {
		
		Intent mapIntent = buildPropertyMapIntent(filter, null);
		
		BaseApplication context = BaseApplication.getInstance();
		context.setFilterCriteria(filter);		
		
		// A null intent means the map class could not be found; the filter is already stored on
		// the application, but this activity stays open.
		if (mapIntent != null) {
			startActivity(mapIntent);
			finish();
		}
	}
	
	@Override
	public void onSearchCriteriaCancelled() {		
		finish();
	}
	
	protected Intent buildPropertyMapIntent(FilterCriteria criteria, Address geocodedAddress) {
		
    	BaseApplication context = BaseApplication.getInstance();
    	
        Class<?> mapClass = null;
        try {
        	mapClass = context.findClass("activities.PropertyMapActivity");
        } catch (ClassNotFoundException ex) {
        	Log.e(logTag, "Property map activity class not found");
        	return null;
		}
        
        Intent mapIntent = new Intent(this, mapClass);
        // CLEAR_TOP means a map activity already in the back stack is brought forward and the
        // screens above it are closed, so repeated searches do not pile up map screens.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mapIntent.putExtra("com.aldevex.FILTER_CRITERIA", criteria);
        
        return mapIntent;
	}
}
