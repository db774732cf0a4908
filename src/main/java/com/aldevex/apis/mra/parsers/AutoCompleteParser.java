/*
 * Converts an autocomplete response into a list of SearchSuggestion objects. Every entry of the
 * required "results" array is mapped by parseItem, and an optional "dismiss_action" object is
 * mapped the same way, flagged as current and appended last. Any error throws away partial work
 * and returns null, so callers must tell null (failure) apart from an empty list (no matches).
 */
package com.aldevex.apis.mra.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.SearchSuggestion;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteParser implements JsonStreamParser<ArrayList<SearchSuggestion>>{
	private static final String logTag = AutoCompleteParser.class.getSimpleName();

	@Override
	public ArrayList<SearchSuggestion> parse(InputStream stream) {
		ArrayList<SearchSuggestion> resp = null;
		
		try
		{				
			String jsonStringData = ApiRouter.readAll(stream); 
			JSONObject jsonObject = new JSONObject(jsonStringData);
			JSONArray jsonArray = jsonObject.getJSONArray("results");
			
	        resp = new ArrayList<SearchSuggestion>();
	        SearchSuggestion s;
	        for (int i = 0; i < jsonArray.length(); ++i) 
	        {
	        	// getJSONObject throws on an entry that is not an object, which aborts the whole
	        	// list.
	        	s = parseItem(jsonArray.getJSONObject(i));
	        	
	        	if(s != null){
	                resp.add(s);
	        	}        
	        }
	        
	        if(jsonObject.has("dismiss_action")){
		        // optJSONObject gives null for a non-object value; parseItem then returns null and
		        // nothing is added.
		        s = parseItem(jsonObject.optJSONObject("dismiss_action"));
		        if(s != null){
		        	s.setCurrent(true);
		            resp.add(s);
		        }
	        }
	        
		}
		catch (Exception e){
			String message = "Error converting JSON to AutoComplete List";
			Log.e(logTag, message, e);
			// Resetting here stops a half-built list from being returned after a failure.
			resp = null;
		}		
		return resp;
	}
	
	/**
	 * Copies response keys into SearchSuggestion slots whose names differ from the keys, for
	 * example "mlsId" into position and "url" into text. Missing keys get the opt defaults: "" for
	 * strings, 0 for ints and NaN for doubles. Returns null only for a null object.
	 */
	private SearchSuggestion parseItem(JSONObject object){
		SearchSuggestion s = null;
		
		if(object != null){
        	s = new SearchSuggestion(object.optString("type"));
        	s.setPosition(object.optInt("mlsId"));
        	s.setExtra(object.optString("mls"));
        	s.setDisplayText(object.optString("display"));
        	s.setQuery(object.optString("status"));
        	s.setText(object.optString("url"));
        	s.setSecondaryText(object.optString("listingUrl"));
        	s.setLatitude(object.optDouble("lt"));
        	s.setLongitude(object.optDouble("ln"));
        	// Neighborhood is true only when the icon is exactly "HOOD"; "hood" or a missing icon
        	// gives false.
        	s.setNeighborhood("HOOD".equals(object.optString("icon")));
		}
		
		return s;
	}
	
	/**
	 * Passes the given string through ApiRouter.toUtf8Stream and parses the resulting stream, with
	 * the same null-on-failure result as parse.
	 */
	public ArrayList<SearchSuggestion> parseFromUrl(String url){
		return this.parse(ApiRouter.toUtf8Stream(url));
	}
 
}
