/*
 * Reads a JSON body of the form {"Versions":[...]} and returns its entries as a string array in
 * the same order, logging failures instead of throwing.
 */
package com.aldevex.apis.matrix.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionsParser implements JsonStreamParser<String[]>
{
    public static final String TAG = VersionsParser.class.getSimpleName();
    
    @Override
    public String[] parse(InputStream in)
    {
        // stays null if parsing fails before the array is created; otherwise partially filled on error
        String[] versions = null;
        
        try
        {
            JSONObject jobj = new JSONObject(ApiRouter.readAll(in));
            
            // A missing or non-array "Versions" throws here, so the method returns null.
            JSONArray jversions = jobj.getJSONArray("Versions");
            
            // An empty array gives a zero-length result, not null.
            versions = new String[jversions.length()];
            
            for (int i=0; i < versions.length; i++)
            {
                versions[i] = jversions.getString(i);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error converting JSON to versions", e);
        }

        return versions;
    }
}
