/*
 * Turns free-text input into Address objects by calling the Google geocoding service and reading
 * each result's formatted address and coordinates. The region bias and the state filter are sent
 * only when they are given.
 */
package com.aldevex.http;

import android.location.Address;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.GeoBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks addresses up with the Google geocoding web service:
 * GET https://maps.googleapis.com/maps/api/geocode/json?address=&language=&bounds=S,W|N,E&sensor=true
 * [&components=administrative_area:<first state>], answer {"results":[{formatted_address, geometry:{location:{lat,lng}}}]}.
 */
public class GoogleGeocodeHttpApi {

	private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

	/**
	 * @param region
	 *          results inside it are preferred
	 * @param states
	 *          when given, the search is restricted to the first one
	 * @return the addresses found, each with its formatted address as feature name and its location
	 */
	public List<Address> findAddresses(String query, GeoBounds region, List<String> states) throws IOException, AldeVexException, JSONException {
		SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
		// Bounds are written south-west corner first: a region from 40.1,-75.2 to 40.3,-74.9 gives
		// bounds=40.1,-75.2|40.3,-74.9. The language is the default locale's toString form, such
		// as en_US. Only the first entry of states is used.
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("address", query),
				new BasicNameValuePair("language", Locale.getDefault().toString()),
				region != null ? new BasicNameValuePair("bounds", region.getMinLatitude() + "," + region.getMinLongitude()
						+ "|" + region.getMaxLatitude() + "," + region.getMaxLongitude()) : null,
				new BasicNameValuePair("sensor", "true"),
				states != null && !states.isEmpty() ? new BasicNameValuePair("components", "administrative_area:" + states.get(0)) : null,
		};

		// An answer with no results key throws JSONException, while an empty results array gives
		// an empty list.
		JSONArray results = new JSONObject(api.executeForString(api.createGet(GEOCODE_URL, params))).getJSONArray("results");
		List<Address> addresses = new ArrayList<Address>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			// Each Address takes the default locale. Only feature name, latitude and longitude are
			// set; every other field is left unset.
			Address address = new Address(Locale.getDefault());
			address.setFeatureName(result.getString("formatted_address"));
			JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
			address.setLatitude(location.getDouble("lat"));
			address.setLongitude(location.getDouble("lng"));
			addresses.add(address);
		}
		return addresses;
	}
}
