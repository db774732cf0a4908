/*
 * Supplies address suggestions for an auto-complete field by sending the typed text to a web
 * geocoding service, biased to the brand's default market region. Each JSON result is kept only if
 * its formatted address contains an allowed country and, when configured, an allowed state.
 * Results that are state-level or third-level administrative areas are also dropped. Survivors
 * become Address objects carrying a feature name and coordinates. The filter runs the lookup on
 * its worker thread, turns the addresses into de-duplicated strings, and publishes them on the
 * main thread by replacing the adapter's items.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpApi;
import com.aldevex.http.GoogleGeocodeHttpApi;
import com.aldevex.http.SimpleHttpApi;
import com.aldevex.search.GeoBounds;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteAdapter extends ArrayAdapter<String> {

    private final Geocoder geocoder;
    GoogleGeocodeHttpApi geocodeApi = new GoogleGeocodeHttpApi();
    private List<Address> lastResults;
    BrandConfig settings;
    GeoBounds marketBounds;
    List<String> validCountries;
    List<String> validStates;

    public AutoCompleteAdapter(Context context, int resource) {
        super(context, resource);

        geocoder = new Geocoder(context, Locale.getDefault());

        settings = BrandConfig.getInstance();
        // Bounds for the geocode request, read once at construction.
        marketBounds = settings.getMinMaxRegion("mraMarketDefaultRegion");

        validCountries = settings.getStringList("mraMarketValidCountryList");
        // Without a configured list, the country filter defaults to "USA".
        if (validCountries == null) {
            validCountries = new ArrayList<String>();
            validCountries.add("USA");
        }

        // May be null, which disables the state check in matchesFilter.
        validStates = settings.getStringList("mraMarketValidStateList");
    }

    public List<Address> geocodeInBounds(String query, double south, double west, double north, double east) {

        SimpleHttpApi http = new SimpleHttpApi(BaseHttpApi.createClient());
        // Stays empty when the request fails; parseAddresses then cannot parse it and returns an
        // empty list.
        String result = "";

        try {
            // %%7C becomes a literal %7C, the encoded pipe between the south-west and north-east
            // corners. The query is URL-encoded as UTF-8, and the language is the default locale,
            // such as en_US.
            result = http.executeForString(http.createRequest(String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s&language=%s&bounds=%s,%s%%7C%s,%s&sensor=true",
                    URLEncoder.encode(query, "UTF-8"),
                    Locale.getDefault().toString(),
                    south,
                    west,
                    north,
                    east ), new NameValuePair[0]));

        } catch (IOException e) {
            e.printStackTrace();
        } catch (AldeVexException e) {
            e.printStackTrace();
        }

        return parseAddresses(result);
    }

    public List<Address> parseAddresses(String json) {
        List<Address> addr = new ArrayList<Address>();
        try {
            JSONObject jsonObj = new JSONObject(json);
            // A missing results array throws JSONException, which yields an empty list. A bad
            // entry stops the loop but keeps the addresses already added.
            JSONArray results = jsonObj.getJSONArray("results");
            for(int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                if(matchesFilter(result, validCountries, validStates)) {
                    Address address = parseAddress(result);
                    addr.add(address);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addr;

    }

    protected boolean matchesFilter(JSONObject addr, List<String> validCountries, List<String> validStates) throws JSONException {
        String formattedAddress = addr.getString("formatted_address");
        if(formattedAddress != null) {
            // Splits on an optional comma followed by whitespace, so "12 Oak St, Springfield, IL
            // 62701, USA" gives 12, Oak, St, Springfield, IL, 62701 and USA. Countries and states
            // must each equal a whole piece.
            List<String> aPieces = new ArrayList<String>(Arrays.asList(formattedAddress.split(",?\\s+")));

            if(validCountries != null && !validCountries.isEmpty()) {
                boolean containsValidCountry = false;
                for(String validCountry : validCountries) {
                    if(aPieces.contains(validCountry)) {
                        containsValidCountry = true;
                        break;
                    }
                }
                if(!containsValidCountry) {
                    return false;
                }
            }

            if(validStates != null && !validStates.isEmpty()) {
                boolean containsValidState = false;
                for(String validState : validStates) {
                    // States are upper-cased before matching, while countries are compared exactly
                    // as configured.
                    if(aPieces.contains(validState.toUpperCase())) {
                        containsValidState = true;
                        break;
                    }
                }
                if(!containsValidState) {
                    return false;
                }
            }
        }

        // Results typed as a whole state or a third-level administrative area are dropped even
        // when their address passes the checks above.
        JSONArray types = addr.getJSONArray("types");
        for(int j = 0; j < types.length(); j++) {
            String type = types.getString(j);
            if("administrative_area_level_1".equalsIgnoreCase(type)) {
                return false;
            }
            if("administrative_area_level_3".equalsIgnoreCase(type)) {
                return false;
            }
        }
        return true;
    }

    protected Address parseAddress(JSONObject result) throws JSONException {
        // Only the feature name and coordinates are set. With no address lines,
        // getMaxAddressLineIndex returns -1, so the suggestion builder falls back to the feature
        // name.
        Address address = new Address(Locale.getDefault());
        String formattedAddress = result.getString("formatted_address");
        address.setFeatureName(formattedAddress);
        JSONObject jGeometry = result.optJSONObject("geometry");
        // geometry and location are optional; without them, latitude and longitude stay unset.
        if (jGeometry != null) {
            JSONObject jLatLng = jGeometry.optJSONObject("location");
            if (jLatLng != null) {
                address.setLatitude(jLatLng.getDouble("lat"));
                address.setLongitude(jLatLng.getDouble("lng"));
            }
        }
        return address;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<String> suggestions = new ArrayList<String>();

                if (constraint == null) {
                    // A null constraint returns zero results, which keeps the current suggestions
                    // in place.
                    filterResults.count = 0;
                } else {
                    String term = constraint.toString();

                    try {
                        lastResults = geocodeInBounds(term, marketBounds.getMinLatitude(),
                                marketBounds.getMinLongitude(), marketBounds.getMaxLatitude(), marketBounds.getMaxLongitude());

                        for (Address address : lastResults) {
                            StringBuffer sb = new StringBuffer();
                            // Address lines are joined with ", "; addrSize is 0 when there are no
                            // lines.
                            int addrSize = address.getMaxAddressLineIndex() + 1;
                            for (int j = 0; j < addrSize; j++) {
                                sb.append(address.getAddressLine(j));
                                if (j != addrSize - 1) {
                                    sb.append(", ");
                                }
                            }

                            if (sb.toString().equals("")) {
                                sb.append(address.getFeatureName());
                            }

                            // Duplicate strings are dropped, keeping the position of the first
                            // occurrence.
                            if (!suggestions.contains(sb.toString())) {
                                suggestions.add(sb.toString());
                            }
                        }

                        filterResults.count = suggestions.size();
                        filterResults.values = suggestions;

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. A non-empty result replaces all items, while an empty
                // one keeps the old items and only signals invalidation.
                if (results.count > 0) {
                    clear();

                    for (String s : (List<String>)results.values) {
                        add(s);
                    }

                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
