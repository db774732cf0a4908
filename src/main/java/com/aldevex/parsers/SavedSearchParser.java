/*
 * Turns a saved-search list into SavedSearch objects. It accepts a bare JSON array or an object
 * holding the array under saved_search_ids or SavedSearches, and lowercase or capitalized id and
 * name keys in each element.
 */
package com.aldevex.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.models.SavedSearch;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearchParser implements JsonStreamParser<SavedSearch[]> {

	@Override
	public SavedSearch[] parse(InputStream stream) {
        List<SavedSearch> searches = new ArrayList<SavedSearch>();
        try {
            String json = ApiRouter.readAll(stream);
            JSONArray ja;

            try {
                JSONObject jo = new JSONObject(json);
                // An object with neither key throws here too, and the bare-array retry then fails
                // on the object, so the result is empty.
                if(jo.has("saved_search_ids")) {
                    ja = jo.getJSONArray("saved_search_ids");
                } else {
                    ja = jo.getJSONArray("SavedSearches");
                }
            } catch(JSONException e) { // the response may also be a bare array
                ja = new JSONArray(json);
            }

            for(int i=0; i<ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                String id;
                String name;

                try {
                    id = jo.getString("id");
                    name = jo.getString("name");
                } catch(JSONException e) { // fall back to capitalized keys
                    // Both uppercase keys are re-read even when only name was missing; an element
                    // lacking them throws and ends the loop, returning the searches collected so
                    // far.
                    id = jo.getString("ID");
                    name = jo.getString("Name");
                }

                searches.add(new SavedSearch(id, name));
            }

        } catch(Exception e) { Log.e("SavedSearchResultMapper", "Error converting JSON to SavedSearch", e); }

		return searches.toArray(new SavedSearch[searches.size()]);
	}

}
