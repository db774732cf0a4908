/*
 * Turns a search term into a single Address on a background thread. It uses one of three lookups:
 * an MLS number search that takes the first listing's coordinates, the Google web geocoder when
 * brand config enables it, or the platform Geocoder bounded by the market's default region. Any
 * failure is logged and yields null. onPostExecute passes the result, found or null, to the
 * optional listener set with setListener. The context is only needed by the platform Geocoder and
 * is dropped after delivery or cancel.
 */
package com.aldevex.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.GoogleGeocodeHttpApi;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.IHomeAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class GeocodeTask extends
		AsyncTask<String, Integer, Address> {

	public interface GeocodeListener {
		
		 public void onAddressFound(Address address);
	}

	private static final String TAG = GeocodeTask.class.getSimpleName();
	
	private Context context;
	private boolean useMlsSearch;
	
	private GeocodeListener listener;

	public GeocodeTask(Context context) {
		
		this.context = context;
		this.useMlsSearch = false;
	}
	
	public GeocodeTask(Context context, boolean useMlsSearch) {
		
		this.context = context;
		this.useMlsSearch = useMlsSearch;
	}
	
	public void setListener(GeocodeListener listener) {
		
		this.listener = listener;
	}

	@Override
	protected Address doInBackground(String... params) {

		// A missing term returns null at once, and the listener still receives that null.
		if (params == null || params.length < 1) {
			return null;
		}
		
		Address address = null;

		BrandConfig config = BrandConfig.getInstance();
		// These bounds limit both geocoder paths; the MLS search does not use them.
		GeoBounds geobounds = config.getMinMaxRegion("mraMarketDefaultRegion"); 
		
		String term = params[0];

		try {

			if (useMlsSearch) {

				FilterCriteria filter = FilterCriteria.createDynamicFilterCriteria();
				filter.setMlsNumber(term);
				// Only one result is requested, and mTotalAvailable is checked before the first
				// annotation is read.
				filter.setSearchResultsSize(1);
				
				PropertySearchWebService service = new PropertySearchWebService();
				PropertySearchWebService.Results results = service.buildQuery(filter);
				
				if (results.mTotalAvailable > 0) {

					IHomeAnnotation home = results.mHomeAnnotations.get(0);

					// Only latitude and longitude are filled; the address lines stay empty.
					address = new Address(new Locale("en"));
					address.setLatitude(home.getCoordinate().getLatitude());
					address.setLongitude(home.getCoordinate().getLongitude());
				}

			} else {

				if (config.getBoolean("mraUseGoogleWebGeocoder")) {

					List<Address> addresses = null;
					GoogleGeocodeHttpApi geocodeHttpApi = new GoogleGeocodeHttpApi();

					List<String> states = config.getStringList("mraMarketValidStateList");
					
					// Reordering only matters when there is more than one state to choose from.
					if (states != null && states.size() > 1) {
			            
						// if the search term contains a state abbreviation, move that state
						// to the front of the list so the search is bounded to it.
						for (String state : states) {

							// Pattern.matches needs a full match, hence the leading and trailing
							// .*. Example: for the term "12 Main St, Springfield, il" and state
							// "IL", the pattern ".*,\s*il\b.*" matches, so the list [WI, IL]
							// becomes [IL, WI].
							if (Pattern.matches(".*,\\s*" + state.toLowerCase() + "\\b.*", term.toLowerCase())) {

								// The list is copied into a new ArrayList before remove and add,
								// so the list returned by config is not changed here.
								states = new ArrayList<String>(states);
								states.remove(state);
								states.add(0, state);
								
								// stop the loop once, we found the state.
								break;
		            		}
		            	}
		            }
					
					addresses = geocodeHttpApi.findAddresses(
						term, geobounds, states);
					if (addresses.size() > 0) {
						address = addresses.get(0);
					}
					
				} else {
					
					Geocoder coder = new Geocoder(context);
					
					// At most one result is asked for, inside the box given as lower-left
					// latitude/longitude and upper-right latitude/longitude.
					List<Address> addresses = coder.getFromLocationName(
						term, 1, 
						geobounds.getMinLatitude(), geobounds.getMinLongitude(), 
						geobounds.getMaxLatitude(), geobounds.getMaxLongitude());

					if (addresses.size() > 0) {
						address = addresses.get(0);
					}
				}
			}

		} catch (Exception e) {

			Log.e(TAG, "Error geo-coding location: " + term, e);
		}

		return address;
	}

	@Override
	public void onCancelled() {

		this.context = null;
	}

	@Override
	protected void onPostExecute(Address address) {

		deliverAddress(address);
	}

	protected void deliverAddress(Address address) {

		if (listener != null) {

			listener.onAddressFound(address);
		}

		this.context = null;
	}
}
