/*
 * Shows offices both as map markers and as a list, and the footer buttons switch between the two
 * fragments. Offices are fetched once on a background task, then added to the map and to a list
 * adapter. Location fixes from LocationHelper centre the map and follow the user while tracking is
 * on. They also re-sort the offices list by distance from the latest fix. Tapping a marker fills
 * and shows an info balloon, and tapping its info window opens the office URL in WebActivity.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.adapters.OfficeAdapter;
import com.aldevex.api.OfficeFacade;
import com.aldevex.config.BrandConfig;
import com.aldevex.commutehelpers.GeoDistance;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.MapProvider;
import com.aldevex.maps.ValueHolder;
import com.aldevex.models.Office;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.GeoBounds;
import com.aldevex.util.LocationHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfficeMapActivity extends BaseFragmentActivity implements MraMapFragment.MapListener, LocationHelper.LocationCallback
{
	protected TextView officeNameView;
	protected TextView officeAddressView;
	protected ProgressDialog progressDialog;
	/**
	 * Location the list was last sorted from. Each new fix is compared against it to decide
	 * whether to sort again.
	 */
	protected Location sortLocation;
	protected Location lastLocation;
	/**
	 * Set by the first fix inside the market region. Until then the map shows the market region
	 * instead of the user's position.
	 */
	protected boolean hasCenteredOnLocation;
	/**
	 * Whether the user has asked to follow their position. It drives the my-location button state
	 * and whether onResume restarts location updates.
	 */
	protected boolean myLocationEnabled;
	protected ViewGroup fragmentContainer;
	protected MraMapFragment mapFragment;
	protected ListFragment listFragment;
	protected LocationHelper locationTracker;
	protected List<Office> offices;
	protected View balloonView;
	protected View mapButton;
	protected View listButton;
	protected ImageButton myLocationButton;
	
	protected BrandConfig themeProvider = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.office_map);
		
		hasCenteredOnLocation = false;
		myLocationEnabled = false;

		themeProvider = BrandConfig.getInstance();
		// Inflated once and reused for every marker; onMarkerSelected only rewrites its two text
		// fields.
		balloonView = getLayoutInflater().inflate(R.layout.balloon_map_office, null);
		officeNameView = (TextView)balloonView.findViewById(R.id.office_name);
		officeAddressView = (TextView)balloonView.findViewById(R.id.office_address);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		locationTracker = new LocationHelper(this, this);
		
		// The fragments must exist before showMapView runs, because it hides one and shows the
		// other.
		initFragments(savedInstanceState);
		initButtons();
		showMapView();
		loadOffices();
	}

	@Override
	protected void onPause()
    {
	    super.onPause();
	    // Updates are stopped on every pause, but onResume restarts them only while tracking is
	    // enabled.
	    if (mapFragment != null)
	    	mapFragment.setCompassEnabled(false);
	    if (locationTracker != null)
	    	locationTracker.stopUpdates();
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mapFragment != null)
			mapFragment.setCompassEnabled(true);
		if (myLocationEnabled)
			locationTracker.requestUpdates();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		if (progressDialog != null)
		{
			try
			{
				// Any exception from dismissing is ignored, so stopping the activity does not fail
				// because of the dialog.
				progressDialog.dismiss();
			}
			catch (Exception ex) { }
		}
	}
	
	protected void initButtons()
	{
		RelativeLayout footer = (RelativeLayout)findViewById(R.id.map_footer);
		GradientDrawable gradient = themeProvider.createThemeGradient("backgroundGradient");
    	if (footer != null && gradient != null)
    		footer.setBackgroundDrawable(gradient);

		myLocationButton = (ImageButton)findViewById(R.id.btn_my_location);
		if (myLocationButton != null)
		{
			myLocationButton.setBackgroundDrawable(themeProvider.createButtonBackground());
			myLocationButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// The button's selected state mirrors myLocationEnabled, so each click flips
					// tracking on or off.
					setLocationTracking(!v.isSelected());
				}
	        });
		}
		
		mapButton = findViewById(R.id.btn_map);
		if (mapButton != null)
		{
			mapButton.setBackgroundDrawable(themeProvider.createButtonBackground());
			mapButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					showMapView();
				}
	        });
		}

		listButton = findViewById(R.id.btn_list);
		if (listButton != null)
		{
			listButton.setBackgroundDrawable(themeProvider.createButtonBackground());
			listButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showListView();
				}
			});
		}
	}
	
	protected void initFragments(Bundle savedInstanceState)
	{
		fragmentContainer = (ViewGroup)findViewById(R.id.fragment_container);
		if (fragmentContainer != null)
		{
			FragmentManager manager = getSupportFragmentManager();
			// On a fresh start both fragments are added and the list is hidden. After recreation
			// they are looked up again by the "map" and "list" tags.
			if (savedInstanceState == null) 
	        {
	        	mapFragment = MapProvider.createFragment(MapProvider.getMapProviderType(this));
				listFragment = new ListFragment();
				
	            manager.beginTransaction().add(R.id.fragment_container, mapFragment, "map")
		            .add(R.id.fragment_container, listFragment, "list")
		            .hide(listFragment)
	            	.commit();
	        }
	        else
	        {
	        	mapFragment = (MraMapFragment)manager.findFragmentByTag("map");
	        	listFragment = (ListFragment)manager.findFragmentByTag("list");
	        }
		}
	}
	
	protected void setLocationTracking(boolean track)
	{
		if (track)
		{
			myLocationEnabled = true;
			if (myLocationButton != null)
				myLocationButton.setSelected(true);
			locationTracker.requestUpdates();
		}
		else
		{
			myLocationEnabled = false;
			if (myLocationButton != null)
				myLocationButton.setSelected(false);
			locationTracker.stopUpdates();
		}
	}
	
	protected void showMapView()
	{
		if (mapButton != null)
			mapButton.setSelected(true);
		if (listButton != null)
			listButton.setSelected(false);
		// Both views share one container, so switching hides one fragment and shows the other in a
		// single transaction.
		getSupportFragmentManager().beginTransaction().hide(listFragment).show(mapFragment).commit();
	}
	
	protected void showListView()
	{
		if (mapButton != null)
			mapButton.setSelected(false);
		if (listButton != null)
			listButton.setSelected(true);
		getSupportFragmentManager().beginTransaction().hide(mapFragment).show(listFragment).commit();
	}
	
	protected void loadOffices()
	{
		AsyncTask<Void, Void, List<Office>> task = new AsyncTask<Void, Void, List<Office>>()
		{
			@Override
			protected List<Office> doInBackground(Void... params)
			{
				return fetchOfficesInBackground(params);
			}

			protected List<Office> fetchOfficesInBackground(Void... params)
			{
				List<Office> offices = null;
				
				OfficeFacade facade = new OfficeFacade();
				// A null result reaches onPostExecute and is reported as a network problem.
				offices = facade.fetchOffices().getResults();
				
				return offices;
			}
			
			@Override
			protected void onPreExecute()
			{
				if (progressDialog != null)
					progressDialog.show();
			}
			
			@Override
			protected void onPostExecute(List<Office> offices)
			{
				showOffices(offices);
			}
			
			protected void showOffices(List<Office> offices)
			{
				if (progressDialog != null)
				{
					try
					{
						progressDialog.dismiss();
					}
					catch (Exception ex) { }
				}
				if (offices != null)
					displayOffices(offices);
				else
					showError(getString(R.string.network_problem));
			}
		};
		task.execute(new Void[0]);
	}
	
	protected void displayOffices(List<Office> offices)
	{
		// Kept in a field so that later location fixes can sort the same list again.
		this.offices = offices;
		for (Office office : offices)
		{
			Coordinate coord = office.getLocation();
			mapFragment.addAnnotation(coord.getLatitude(), coord.getLongitude(), office, R.drawable.marker, false);
		}
		mapFragment.clearMapOverlays();

		OfficeAdapter adapter = new OfficeAdapter(getApplicationContext(), this.offices);
		listFragment.setListAdapter(adapter);
		// Sorts at once if a fix arrived before the offices loaded. With no fix yet, sortOffices
		// does nothing.
		sortOffices(offices, lastLocation);
	}
	
	protected void showError(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.error));
		builder.setMessage(message);
		builder.setNeutralButton(getString(R.string.ok), null);
		try
		{
			// Showing the dialog can throw BadTokenException once the activity window is no longer
			// valid, and the error is then dropped.
			builder.show();
		}
		catch (WindowManager.BadTokenException ex) { }
	}	
	
	@Override
	public void onLocationUpdate(Location location)
	{
		lastLocation = location;
		// There are three cases. A fix outside the market region turns tracking off and shows the
		// whole region. The first fix inside the region turns tracking on and zooms to it with
		// spans of 0.25. Later fixes only recentre the map while tracking is on.
		if (!locationTracker.isInMarketRegion(location.getLatitude(), location.getLongitude()))
		{
			setLocationTracking(false);
			zoomToMarketRegion();
		}
		else if (!hasCenteredOnLocation)
		{
			hasCenteredOnLocation = true;
			setLocationTracking(true);
			mapFragment.zoomToBounds(location.getLatitude(), location.getLongitude(), 0.25, 0.25);
		}
		else if (myLocationEnabled)
			mapFragment.zoomToPoint(location.getLatitude(), location.getLongitude());

		// distanceTo returns metres, so the list is sorted again when no sort has happened yet or
		// the user has moved more than 1110 m since the last one. A move of 500 m keeps the old
		// order.
		if (sortLocation == null || sortLocation.distanceTo(location) > 1110)
			sortOffices(offices, lastLocation);
	}
	
	@Override
	public void onLocationTimeout(Location location)
	{
		Toast.makeText(this, getString(R.string.unable_to_determine), Toast.LENGTH_SHORT).show();
	}
	
	protected void zoomToMarketRegion()
	{
		// The region comes from BrandConfig under "mraMarketZoomRegion". If there is no region or
		// no map fragment, the map is left as it is.
		CoordinateRegionCenterSpan region = themeProvider.getCenterSpanRegion("mraMarketZoomRegion");
		if (mapFragment != null && region != null)
		{
			setLocationTracking(false);
			mapFragment.zoomToBounds(region.getCenterLatitude(), region.getCenterLongitude(), region.getLatitudeDelta(), region.getLongitudeDelta());
		}
	}
	
	@Override
	public void onMapInitialized(MraMapFragment map)
	{
	    map.setZoomControlsEnabled(true);
	    map.setSatelliteEnabled(false);
	    map.setCompassEnabled(true);
	    
	    // Until a fix has centred the map, the market region is shown and a single location fix is
	    // requested.
	    if (!hasCenteredOnLocation)
	    {
	    	zoomToMarketRegion();
			locationTracker.requestSingleUpdate();
	    }
	}
	
	@Override
	public void onMapViewChanged(GeoBounds bounds, float resolution, boolean dragging)
	{
		
	}
	
	@Override
    public void onMapTap(double latitude, double longitude)
    {
    	
    }
	
	@Override
	public void onMarkerSelected(ValueHolder marker)
	{
		// The marker's value is the Office passed to addAnnotation in displayOffices.
		Office office = (Office)marker.getValue();
		if (office != null)
		{
			if (officeNameView != null)
				officeNameView.setText(office.getName());
			if (officeAddressView != null)
				officeAddressView.setText(office.getAddress());
			
			mapFragment.showBalloon(marker, balloonView);
		}
	}
	
	@Override
	public void onMarkerInfoWindowClicked(ValueHolder marker)
	{
		Office office = (Office)marker.getValue();
		if (office != null)
		{
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("com.aldevex.URL", office.getUrl());
			startActivity(intent);
		}
	}
	
	@Override
	public void onMarkerInfoWindowsHidden()
    {
	    
    }

	@Override
    public void onPolygonDrawn(CoordinateRegionPolygon polygon)
    {
    	
    }

	protected void sortOffices(List<Office> offices, Location location)
	{
		// Does nothing until both a fix and the offices exist, which covers location updates that
		// arrive before loading finishes.
		if (location != null && offices != null)
		{
			sortLocation = location;
			
			Coordinate coordinate = GeoDistance.toCoordinate(location);
			
			// Sorts the list in place, nearest first. It then gives the adapter the origin and
			// notifies it so the list redraws in the new order.
			Collections.sort(offices, new CoordinateDistanceComparator(coordinate));
			
			if (listFragment != null)
			{
				OfficeAdapter adapter = (OfficeAdapter)listFragment.getListAdapter();
				adapter.setCoordinate(coordinate);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Orders offices by their distance in miles from a fixed origin, with null entries last.
	 */
	public class CoordinateDistanceComparator implements Comparator<Object>
	{
		private Coordinate origin;

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareDistance((Office)o1, (Office)o2);
		}

		CoordinateDistanceComparator(Coordinate origin)
		{
			this.origin = origin;
		}

		public int compareDistance(Office o1, Office o2)
		{
			int retval = 0;
			// Null entries sort after offices: compare(null, office) gives 1, compare(office,
			// null) gives -1, and two nulls give 0.
			if (o1 != null || o2 != null)
			{
				if (o1 == null)
					retval = 1;
				else if (o2 == null)
					retval = -1;
				else
				{
					// With no origin, every pair of offices compares as equal, and the stable
					// Collections.sort keeps their existing order.
					if (origin != null)
					{
						double distance1 = 0;
						double distance2 = 0;
						try
						{
							distance1 = GeoDistance.distanceInMiles(o1.getLocation(), origin);
							distance2 = GeoDistance.distanceInMiles(o2.getLocation(), origin);
						}
						catch (AldeVexException e) { }
						// Example: distances of 2.0 and 5.5 miles give -1, so the first office
						// comes first. Equal distances give 0.
						if (distance1 != distance2)
							retval = (distance1 < distance2) ? -1 : 1;
					}
				}
			}
			return retval;
		}
	}
}
