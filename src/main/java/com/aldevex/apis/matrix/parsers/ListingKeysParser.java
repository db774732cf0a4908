/*
 * Reads a JSON body and collects listing keys into MraKeyValue pairs whose values are empty
 * strings. It accepts three shapes: a "Listings" array whose entries each hold a "ListingKeys"
 * array, a single "Listings" object holding one, or a top-level "ListingKeys" array. Failures are
 * logged rather than thrown.
 */
package com.aldevex.apis.matrix.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingKeysParser implements JsonStreamParser<MraKeyValue[]>
{
    private static final String       TAG = ListingKeysParser.class.getSimpleName();

    @Override
    public MraKeyValue[] parse(InputStream in)
    {
        // stays null if parsing fails before the array is created; otherwise partially filled on error
        MraKeyValue[] result = null;
        
        try
        {
            JSONObject jobj = new JSONObject(ApiRouter.readAll(in));
            
            JSONArray listings = null;
            JSONObject listing = null;
            
            try
            {
                // getJSONArray throws JSONException when "Listings" holds an object, which sends
                // control to the catch that reads it as an object instead; if it is neither, that
                // second call throws to the outer catch.
                listings = jobj.has("Listings") ? jobj.getJSONArray("Listings") : null;
            }
            catch (JSONException e)
            {
                listing = jobj.has("Listings") ? jobj.getJSONObject("Listings") : null;
            }
            
            JSONArray lkeys = null;
            
            if (listings != null)
            {
                lkeys = new JSONArray();
                
                // Keys from every listing are concatenated in order:
                // [{ListingKeys:[a,b]},{ListingKeys:[c]}] gives a, b, c. A listing without
                // ListingKeys throws and ends the whole parse.
                for (int i = 0; i < listings.length(); i++)
                {
                    JSONArray lk = listings.getJSONObject(i).getJSONArray("ListingKeys");

                    for (int j = 0; j < lk.length(); j++)
                    {
                        lkeys.put(lk.get(j));
                    }
                }
            }
            else if (listing != null)
            {
                lkeys = listing.getJSONArray("ListingKeys");
            }
            
            // lkeys is only still null here when "Listings" is absent. An empty Listings array
            // gives an empty, non-null lkeys and so an empty result, without this fallback.
            if (lkeys == null)
            {
                lkeys = jobj.getJSONArray("ListingKeys");
            }
            
            result = new MraKeyValue[lkeys.length()];
            
            for (int i=0; i < result.length; i++)
            {
                // Each key becomes the first part of a pair whose second part is empty.
                result[i] = new MraKeyValue(lkeys.getString(i), "");
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error converting JSON to SavedSearch", e);
        }
        
        return result;

    }
}
