package com.aldevex.activities;

import com.aldevex.R;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.OptionSelectDialogFragment;
import com.aldevex.maps.ValueHolder;
import com.aldevex.models.MLS;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertySearchManager;
import com.aldevex.search.SortField.SortOrder;
import com.aldevex.util.MlsLatitudeComparator;
import com.aldevex.util.MlsManager;
import com.aldevex.views.NavigationMenuView.MenuButton;
import com.aldevex.widgets.FadingMessage;
import com.aldevex.widgets.NavigationBar.NavBarButtonType;
import com.aldevex.widgets.WebImage;

import java.util.Collections;
import java.util.List;

/**
 * Map activity that, when MLS switching is on, tracks one current MLS id and greys out markers
 * from every other MLS; the id is pushed to MlsManager on every change and on destroy.
 */
public class PropertyMapMlsSwitcherActivity extends PropertyMapMayflowerActivity implements OptionSelectDialogFragment.OnOptionsSelectedListener {

	private MlsManager mlsManager;
	private int currentMlsId;
	private boolean mlsSwitchingEnabled;
	private FadingMessage mlsToast;		
	/**
	 * Set only when a city or zip search moves the map center; cleared after the next completed
	 * search has picked the busiest MLS.
	 */
	private boolean pendingMlsUpdate;		// flag indicating that we selected a map region change by selecting a location in the search bar
	                                        // and that we need to update the current MLS based on annotations that show up in the new map region
	private boolean officeBrandingEnabled;
	private Coordinate officeCenter; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Read before setupMlsSwitcher so both flags are known before any office lookup uses
		// officeCenter.
		officeBrandingEnabled = brandConfig.getBoolean("mraOfficeBrandingEnabled");		

		// set up the mls switcher we need to know currentMls
		setupMlsSwitcher();
		
		if (officeBrandingEnabled) {
			
			// Last known device location wins as office center; the branded market zoom region
			// center is only the fallback when there is no valid fix.
			if ((locationHelper != null) && (locationHelper.findLastKnownLocation() != null)) {
				double lat = locationHelper.findLastKnownLocation().getLatitude();
				double lon = locationHelper.findLastKnownLocation().getLongitude();
				if (locationHelper.isInMarketRegion(lat, lon))
					officeCenter = new Coordinate(lat, lon);
			}
			
			if (officeCenter == null) {
				CoordinateRegionCenterSpan mapRegion = brandConfig.getCenterSpanRegion("mraMarketZoomRegion");
				officeCenter = new Coordinate(mapRegion.getCenterLatitude(), mapRegion.getCenterLongitude());
			}
		}
	}	

	/**
	 * Called just before the activity becomes visible to the user.  
	 */
	@Override 
	public void onStart() {
		super.onStart();
		
		if (mlsSwitchingEnabled)
			updateOfficeViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mlsSwitchingEnabled)
			saveCurrentMls();
	}
	
	private void setupMlsSwitcher() {
		
		mlsSwitchingEnabled = brandConfig.getBoolean("mraMlsSwitchingEnabled");
		if (mlsSwitchingEnabled) {
			mlsManager = MlsManager.getInstance();
			currentMlsId = mlsManager.getCurrentMlsId();
			View mlsSwitch = findViewById(R.id.btn_tablet_mls_picker);
			if (mlsSwitch != null)
				mlsSwitch.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void updateViewSwitcherButtons(PropertyMapActivity.PropertyViewType curView) {
		super.updateViewSwitcherButtons(curView);
		
		// On phone layouts the MLS switch button belongs to list view only, so it is hidden for
		// any other view.
		if ((navigationBar != null) && (!tabletMode && (curView != PropertyMapActivity.PropertyViewType.LIST))) {
			navigationBar.setOptionButtonVisible(NavBarButtonType.SwitchMls, false);
		}
	}
	
	@Override
	public void onPropertySearchCompleted(FilterCriteria filter, List<IHomeAnnotation> allAnnotations, int totalAvailable) {		
		
		if (mlsSwitchingEnabled) {

			// looks like we just did a search and set the MLS search parameter -- which will happen if the user 
			// searched by typing in a MLS number in the location search bar.  We need to detect this case 
			// and set currentMlsId accordingly
			if (!TextUtils.isEmpty(filter.getMlsNumber())) {
				// An MLS-number search is taken to hit a single listing, so the first result's MLS
				// becomes current; an empty result leaves the MLS unchanged.
				if (allAnnotations.size() > 0) {
					int mls = allAnnotations.get(0).getMlsId();
					if (currentMlsId != mls) {
						updateCurrentMls(mls);
					}
				}
			}

			// check if we just changed the map location by typing in a city or a zip code into the location search bar....
        	// if so, let's update our annotations from this new search and search for the MLS with the most annotations found
			if (pendingMlsUpdate) {
				// Clearing first keeps annotations from the old map area out of the busiest-MLS
				// count for the new area.
				mlsManager.clearAnnotations();
				mlsManager.addAnnotations(allAnnotations);
				updateCurrentMls(mlsManager.findBusiestMlsId());
				pendingMlsUpdate = false;
			}
		}
		
		// Runs after the MLS is updated so the base class draws markers with the new current MLS.
		super.onPropertySearchCompleted(filter, allAnnotations, totalAvailable);
	}
	
	@Override
	protected List<IHomeAnnotation> updatePropertyMapFragment(List<IHomeAnnotation> allAnnotations) {
		
		if (mlsSwitchingEnabled) {
			// sort our annotations by MLS and latitude:
	        Collections.sort(allAnnotations, new MlsLatitudeComparator(SortOrder.DESCENDING));
	
	        // if we didn't return a full set of annotations to show on the screen, save off the annotations
	        // just retrieved, since they may be the only ones available for these mls number(s);
	        // we still need to find out which MLS to set as current after looking in these regions
	        if (PropertySearchManager.getMaxPlaces() > allAnnotations.size() && mlsManager.getCurrentMlsId() == 0) {
	        	// add our current "dataset" to our mlsManager for analysis:
	        	mlsManager.addAnnotations(allAnnotations);
	        	
	        	// check if a current mls has been set from an earlier search and found annotations; mlsManager may
	        	// already have them; if not, we will have to go out and try to find it
	        	int mlsId = mlsManager.findBusiestMlsId();
	        	// 0 means no MLS was found, so the current MLS is left unset.
	        	if (mlsId != 0) {
	        		updateCurrentMls(mlsId);
	        	}
	        }
		}
        
		return super.updatePropertyMapFragment(allAnnotations);
	}
	
	@Override
	protected void addMarkerToMapFragment(IHomeAnnotation annot) {
		
		Coordinate coord = annot.getCoordinate();
		// Non-short-circuit & evaluates isPending even when the favorite icon is off.
		boolean showMlsLbl = (showFavoriteIcon & favoritesManager.isPending(annot.getMlsNumber()));
		
		// Markers of a non-current MLS never show a price label, in both the color and icon paths.
		boolean markerIsForADifferentMls = (mlsSwitchingEnabled && (annot.getMlsId() != currentMlsId));
		
		if (useDynamicMarkerColors) {

			int color = getMapMarkerColor(annot);
			// A color or icon id of 0 means the marker is not drawn at all.
			if (color != 0) {
				mapFragment.addHomeAnnotation(coord.getLatitude(), coord.getLongitude(), annot, color, showMlsLbl, 
						(showPriceOnMarker && !markerIsForADifferentMls), false);
			}
		
		} else {
		
			int iconid = getMapMarkerResourceId(annot);	
			if (iconid != 0) {
				if (showPriceOnMarker && !markerIsForADifferentMls) {
					mapFragment.addTextMarker(coord.getLatitude(), coord.getLongitude(), annot, iconid, annot.getMarkerListingPrice(), showMlsLbl);
				} else {
					mapFragment.addAnnotation(coord.getLatitude(), coord.getLongitude(), annot, iconid, showMlsLbl);
				}
			}
		}
	}
	
	@Override
	protected int getMapMarkerResourceId(IHomeAnnotation annot) {
		
		if (mlsSwitchingEnabled && (annot.getMlsId() != currentMlsId))
			return R.drawable.marker_inactive;
		
		return super.getMapMarkerResourceId(annot);
	}
	
	@Override
	protected int getMapMarkerColor(IHomeAnnotation annot) {
		
		// Saved properties are also drawn inactive in the color path, unlike
		// getMapMarkerResourceId.
		boolean isInactive = ((mlsSwitchingEnabled && (annot.getMlsId() != currentMlsId)) || 
							  savedPropertyMls.containsKey(annot.getMlsNumber()));
		
		return annot.getMarkerBackgroundColor(isInactive);
	}
		
	@Override
	public void onMarkerSelected(ValueHolder value) {
		
		if (mapFragment != null) {
			
			if (mlsSwitchingEnabled) {
				IHomeAnnotation annot = (IHomeAnnotation)value.getValue();
				int mls = annot.getMlsId();
				if (mls != currentMlsId)
					updateCurrentMls(mls);
			}
			// The map refresh below runs after the base handling so marker styles reflect a
			// possibly new current MLS.
			super.onMarkerSelected(value);
			
			// update the map with the new icon styles to reflect possible changing MLS selection
			updatePropertyMapFragment(annotations);
		}		
	}
	
	@Override
	public void onMapViewChanged(GeoBounds mapBounds, float zoom, boolean isNotification) {
		super.onMapViewChanged(mapBounds, zoom, isNotification);
		
		if (officeBrandingEnabled && (officeCenter != null) && (mapCenterCoordinate != null)) {
			double miles2offices = getDistanceInMiles(officeCenter, mapCenterCoordinate);
			double mapspan = getMapSpanDistanceInMiles(mapBounds);
			// Offices are reloaded once the map center is farther than half the map diagonal, with
			// a 2 mile floor; e.g. a 10 mile span gives a 5 mile radius, a 3 mile span gives 2
			// miles.
			double pctOfMap = 0.5;
			double officeSearchRadius = Math.max(pctOfMap * mapspan, 2);
			
			if (miles2offices > officeSearchRadius) {
				// Moving officeCenter before the task starts stops further map moves from
				// launching more loads until the center drifts out again.
				officeCenter = new Coordinate(mapCenterCoordinate.getLatitude(), mapCenterCoordinate.getLongitude());
				new OfficeUpdateTask().execute();
			}
		}
	}
	
	@Override
	public void onListItemClicked(AdapterView<?> parent, View view, IHomeAnnotation item, int index) {
		
		// A tap on a listing from another MLS only switches MLS; the base click handling runs only
		// for the current MLS. The property info is saved either way.
		if (mlsSwitchingEnabled && (item.getMlsId() != currentMlsId))
			updateCurrentMls(item.getMlsId());
		else
			super.onListItemClicked(parent, view, item, index);
			
		savePropertyInfo(item);
	}
	
	@Override
	protected void onMapViewButtonClick() {

		// if user manually switches view modes, hide the mls picker button
		if (mlsSwitchingEnabled && (navigationBar != null))
			navigationBar.setOptionButtonVisible(NavBarButtonType.SwitchMls, false);
		
		super.onMapViewButtonClick();
	}
	
	@Override
	protected void onListViewButtonClick() {
		
		if (mlsSwitchingEnabled && (navigationBar != null)) {
			navigationBar.setOptionButtonVisible(NavBarButtonType.SwitchMls, true);
		
			// Reload the manager with the current result set so the picker lists MLSs present in
			// what the list shows.
			mlsManager.clearAnnotations();
			mlsManager.addAnnotations(annotations);
		}
		
		super.onListViewButtonClick();
	}
	
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filter, boolean isHelpSearch) {

		Coordinate mapCenterFromController = filterCriteria.getMapCenterCoordinate();
		Coordinate mapCenterFromCriteria = filter.getMapCenterCoordinate();
		
		// Only a city or zip search that actually moves the map center marks an MLS update as
		// pending; the check happens before the base call starts the search.
		if (!TextUtils.isEmpty(filter.getLocationSearchCityOrZipCode()) &&
			(mapCenterFromCriteria != null) && !mapCenterFromCriteria.equals(mapCenterFromController))
		{
			pendingMlsUpdate = true;
		}
		
		super.onSearchCriteriaUpdated(filter, isHelpSearch);
	}
	
	@Override
	public void onNavigationMenuButtonClicked(MenuButton id) {
		
		switch (id) {
			case Map:
				updateOfficeViews();
				break;
			default:
				break;
		}		
		super.onNavigationMenuButtonClicked(id);
	}
	
	@Override
	public void onRegisterButtonClicked() {

		// find the property nearest to the middle of the map view and save its info
		// if no zip code has been saved yet
		
		final SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		String lastZip = prefs.getString("lastZipcode", "");

		// The nearest property is saved only when no zip has been stored yet, so an earlier saved
		// zip is kept.
		if (mlsSwitchingEnabled && TextUtils.isEmpty(lastZip)) {
			
			if (annotations != null && annotations.size() > 0) {
		        Coordinate mapCenterFromFragment = new Coordinate(mapFragment.getVisibleRegion().getCenterLatitude(), mapFragment.getVisibleRegion().getCenterLongitude());
		        // Linear scan seeded with the first annotation; ties keep the earlier one.
		        IHomeAnnotation nearestProperty = annotations.get(0);
		        double shortestDistance = nearestProperty.getCoordinate().distanceFromLocation(mapCenterFromFragment);
		        for (IHomeAnnotation prop : annotations) {
		        	double distance2prop = prop.getCoordinate().distanceFromLocation(mapCenterFromFragment);
		        	if (shortestDistance > distance2prop) {
		        		nearestProperty = prop;
		        		shortestDistance = distance2prop;
		        	}
		        }
		        savePropertyInfo(nearestProperty);
			}
		}

		super.onRegisterButtonClicked();
	}
	
	@Override
	public void onOptionButtonPressed(View view, NavBarButtonType id) {
		
		switch (id) {
		
		case SwitchMls:
			
			if (tabletMode) {
				// PopupMenu needs API 11, so older devices fall back to an AlertDialog list.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					showMlsPopupMenu(view);
				else
					showMlsDialogMenu();
		
			} else {
			
				final BaseApplication context = BaseApplication.getInstance();
				String className = OptionSelectDialogFragment.class.getSimpleName();
				OptionSelectDialogFragment dialog = (OptionSelectDialogFragment)context.createFragment(className);
				
				if (dialog != null) {
					
					dialog.setDialogTitle(getResources().getString(R.string.mls_picker_dialog_title));
					
					List<MLS> mlsList = mlsManager.getMlsWithResults();
					MLS curMls = mlsManager.getCurrentMls();
					
					// A picker is only shown when at least two MLSs have results; otherwise a
					// toast explains why.
					if (mlsList.size() > 1) {
					
						OptionList options = mlsManager.buildMlsOptions(true, false);
						OptionItem curMlsOption = options.getOptionItemByValue(Integer.toString(curMls.getId()));
						
						try {
							// set 'this' as the listener for when the user clicks on an option in the dialog
				            dialog.setListener(this); 
				            dialog.setMultiSelect(false);
				            dialog.setOptionList(options);
				            dialog.setSelectedItem(curMlsOption);
            				dialog.show(getSupportFragmentManager(), className);
						} catch (ClassCastException err) {
							Log.e("NavigationBar", "Unable to set OnOptionListItemSelectedListener");
						}
						
					} else {
						String msg = "There is ";
						msg += (mlsList.size() == 1) ? "only one MLS available in" : "no MLS data available for"; 
						msg += " the current area";
						showToastMessage(msg);
					}
				}
			}
			
			break;
		
		default:
			break;
		}
		
		super.onOptionButtonPressed(view, id);
	}

	@Override
	public void onOptionsSelected(OptionSelectDialogFragment dialog, List<OptionItem> selected) {
		
		// Single-select dialog, so only the first selected item is used.
		if (mlsSwitchingEnabled && (selected != null) && (selected.get(0) != null)) {
			int selectedMls = selected.get(0).getIntValue();
			updateCurrentMls(selectedMls);	
		}
	}
	
	@Override
	public void onSwitchMlsClicked(View v) {
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			showMlsPopupMenu(v);
		else
			showMlsDialogMenu();
	}
	
	@TargetApi(11)
	protected void showMlsPopupMenu(View anchor) {
		
		PopupMenu potentialMls = new PopupMenu(this, anchor);
		
		Menu menu = potentialMls.getMenu();
		menu.clear();
		
		List<MLS> mlsWithResults = mlsManager.getMlsWithResults();
		for (MLS mls : mlsWithResults) {
			// The menu item id is the MLS id, which the click listener reads back.
			MenuItem item = menu.add(Menu.NONE, mls.getId(), Menu.NONE, mls.getName());
			if (mls.getId() == currentMlsId)
				item.setChecked(true);
		}
		
		menu.setGroupCheckable(Menu.NONE, true, true);

		potentialMls.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener () {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
					
				if (item.getItemId() != currentMlsId)
					updateCurrentMls(item.getItemId());
				
				// Returning false leaves the click unconsumed, so default menu handling still
				// runs.
				return false;
			}
		});
		
		potentialMls.show();
	}
	
	protected void showMlsDialogMenu() {
		
		AlertDialog.Builder mlsPicker = new AlertDialog.Builder(this);
		mlsPicker.setTitle(R.string.mls_picker_dialog_title);
		
		final List<MLS> mlsWithResults = mlsManager.getMlsWithResults();
		
		String[] mlsStrings = new String[mlsWithResults.size()];
		// Defaults to the first row when the current MLS is not in the list.
		int curSelection = 0;
		for (int i = 0; i < mlsStrings.length; i++) {
			MLS mls = mlsWithResults.get(i);
			mlsStrings[i] = mls.getName();
			if (mls.getId() == currentMlsId)
				curSelection = i;
		}
		
		mlsPicker.setSingleChoiceItems(mlsStrings, curSelection, new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
					
				MLS mls = mlsWithResults.get(which);
				
				if (mls.getId() != currentMlsId)
					updateCurrentMls(mls.getId());
				
				dialog.dismiss();
			}					
		});					
		mlsPicker.show();
	}

	@Override
	protected void resetDefaultFragment() {
		
		if (mlsSwitchingEnabled && listFragment.isVisible() && navigationBar != null)
			navigationBar.setOptionButtonVisible(NavBarButtonType.SwitchMls, true);
		
		super.resetDefaultFragment();
	}
	
	private void updateCurrentMls(int mlsId) {
		
		// Order matters: the id is saved before the views redraw, since updateOfficeViews reads
		// current office data from MlsManager.
		currentMlsId = mlsId;		
		
		saveCurrentMls();

        // update our map and list views with the new MLS
        updatePropertyMapFragment(annotations);
        updatePropertyListFragment(annotations, false);

        updateOfficeViews();

        // show the MLS name we've selected in a "toast" message
        if (!TextUtils.isEmpty(mlsManager.getCurrentMlsName())) {
        	if (mlsToast == null)
        		mlsToast = new FadingMessage(this, (ViewGroup)drawerLayout.getParent());
        	// Toast shows for 3000 ms; the FadingMessage is created once and reused.
        	mlsToast.show(mlsManager.getCurrentMlsName(), 3000);
        }
	}
	
	private void updateOfficeViews() {
		
		// Tablet shows office info in the search bar and picker; phone hides the search bar and
		// puts it in the map and list fragments.
		if (tabletMode) {
			// update the 'pull-down' MLS picker text at the top of the screen
			TextView mlsPicker = (TextView)findViewById(R.id.btn_mls_picker_text);
			if (mlsPicker != null)
				mlsPicker.setText(mlsManager.getCurrentMlsName());
			
			TextView officeName = (TextView)findViewById(R.id.search_bar_office_name);
			if ((officeName != null) && !TextUtils.isEmpty(mlsManager.getCurrentOfficeName())) {
				officeName.setText(mlsManager.getCurrentOfficeName());
			}
			
			TextView officeAddress = (TextView)findViewById(R.id.search_bar_office_address);
			if ((officeAddress != null) && (!TextUtils.isEmpty(mlsManager.getCurrentOfficeAddress()) && 
											!TextUtils.isEmpty(mlsManager.getCurrentOfficeCityStateZip())))
			{
				officeAddress.setText(mlsManager.getCurrentOfficeAddress() + ", " + mlsManager.getCurrentOfficeCityStateZip());			
			}
			
			if (contactFragment != null) {
				String agentPhoneNumber = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).
	                          getString("agentPhoneNumber", "");
	            // Phone number fallback: saved agent phone, then office phone when office branding
	            // is on, else the configured agency phone.
	            if (TextUtils.isEmpty(agentPhoneNumber)) {
	                // fall back to the office or agency phone number
	            	if (officeBrandingEnabled) {
	            		agentPhoneNumber = MlsManager.getInstance().getCurrentOfficePhone();
	            	} else {
	            		BrandConfig brand = BrandConfig.getInstance();
	            		agentPhoneNumber = brand.getString("AgencyPhoneNumber");
	            	}
	            }
	            contactFragment.setAgencyPhoneNumber(agentPhoneNumber);
			}
			
		} else {
			
			// update the search bar so it won't show office info - office info will be managed by the map fragment
			if (searchBar != null)
				searchBar.setHidden(true);

			// update the map fragment
			if (mapFragment != null && mapFragment.getView() != null) {
				
				TextView mapOfficeName = (TextView) mapFragment.getView().findViewById(R.id.map_office_name);
				if (mapOfficeName != null)
					mapOfficeName.setText(mlsManager.getCurrentOfficeName());
				
				WebImage brImage = (WebImage) mapFragment.getView().findViewById(R.id.br_icon);
    			if ((brImage != null) && !TextUtils.isEmpty(mlsManager.getCurrentBrIconUrl()) ) {
    				brImage.loadImage(mlsManager.getCurrentBrIconUrl());
    			}
			}
			
			// update fragment header in phone layout
			if ((listFragment != null) && listFragment.getView() != null) {
				TextView listOfficeHdr = (TextView)listFragment.getView().findViewById(R.id.list_office_name);
				if (listOfficeHdr != null)
					listOfficeHdr.setText(mlsManager.getCurrentOfficeName());
			}
		}
	}
	
	private void saveCurrentMls() {
		mlsManager.setCurrentMlsId(currentMlsId);
	}	
	
	@Override
	protected void savePropertyInfo(IHomeAnnotation property) {
		
		super.savePropertyInfo(property);
		
		SharedPreferences lastPropertyInfo = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor lastPropertyInfoEditor = lastPropertyInfo.edit();
		lastPropertyInfoEditor.putString("lastZipcode", property.getZipCode());
		lastPropertyInfoEditor.putString("lastMls", property.getMlsNumber());
		lastPropertyInfoEditor.commit();

	}
	
    private double getDistanceInMiles(Coordinate startPt, Coordinate endPt) {

    	double meters = startPt.distanceFromLocation(endPt);   	
    	// Meters to statute miles: 1000 m gives about 0.62 miles.
    	double miles = meters * .00062137;   	
    	return miles;
    }
    
    private double getMapSpanDistanceInMiles(GeoBounds mapBounds) {   
    	// Diagonal distance across the bounds, corner to opposite corner.
    	Coordinate ne = new Coordinate(mapBounds.getMinLatitude(), mapBounds.getMaxLongitude());    	
    	Coordinate sw = new Coordinate(mapBounds.getMaxLatitude(), mapBounds.getMinLongitude());    	
    	double distance = getDistanceInMiles(ne, sw);    	
    	return distance;
    }
    
    @Override
    protected void agentBrandingTaskBackgroundHelper() {
    	
    	if (mlsSwitchingEnabled)
    		mlsManager.loadOfficeData(officeCenter);
    }
    
    @Override
    protected void agentBrandingTaskCompleteHelper() {
    	if (mlsSwitchingEnabled) { 
    		updateOfficeViews(); // to reflect new officeData in view after it is downloaded       
        }
    }
    
	private class OfficeUpdateTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			return pullOfficeUpdates(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			handleUpdateResult(result);
		}
		                     
		/**
		 * A cancelled task reports failure without loading; any load exception is logged and also
		 * reports failure, so the views are left as they are.
		 */
		protected Boolean pullOfficeUpdates(String... params) {
	       
			boolean success = false;
			
			if (isCancelled())
				success = false;
			else {
				// ensure we have some office/agent information for the map & page header identification
				// and for the agent contact dialog box
				try {
					mlsManager.loadOfficeData(officeCenter);
					success = true;
	
				} catch (Exception e) {
					Log.e(logTag, "Error pulling the new office updates", e);				
					success = false;
				}
			}

			return success;
		}
		 
		protected void handleUpdateResult(Boolean result) {
			// Views are refreshed only after a successful load, on the UI thread.
			if (result) {
				updateOfficeViews();
	        }
		}            
	}
}
