/*
 * Parses cart summaries into an MraCartInfo array, accepting either an object holding a "Carts"
 * array or a bare array. Each entry's TableName is replaced by a readable label when typeLabels
 * has one, and TotalInCart defaults to 0. On error the carts read so far are still returned, so
 * the result may be partial but is never null.
 */
package com.aldevex.apis.mra.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartInfoParser implements JsonStreamParser<MraKeyValue[]> 
{
	private final static String logTag = CartInfoParser.class.getSimpleName();

	/**
	 * Shared, mutable, static lookup from table name to display label, filled once by the static
	 * block below. For example, "RES" shows as "Single-Family", while an unlisted name passes
	 * through unchanged.
	 */
	public final static HashMap<String, String> typeLabels = new HashMap<String, String>();
	
	static
	{
		typeLabels.put("RES", "Single-Family");
		typeLabels.put("MUL", "Multi-Family");
		typeLabels.put("LND", "Lots & Land");
		typeLabels.put("COM", "Commercial");
		typeLabels.put("listing_rmls_crossproperty", "Cross Property");
	}
	
	public CartInfoParser()
	{
			
	}
	
	@Override
	public MraCartInfo[] parse(InputStream stream) 
	{
	
		List<MraCartInfo> list = new ArrayList<MraCartInfo>();
		
		try
		{
			String jsonStringData = ApiRouter.readAll(stream); 
			JSONArray jsonArray;
			
			// If the text is not an object or has no "Carts" array, the JSONException falls
			// through to parsing it as a bare array. If that also fails, the outer catch returns
			// an empty array.
			try
			{
				JSONObject jsonObject = new JSONObject(jsonStringData);
				jsonArray = jsonObject.getJSONArray("Carts");
			}
			catch(JSONException e2)//we support an array without the "Carts" outer wrapper
			{
				jsonArray = new JSONArray(jsonStringData);
			}
			
			int len = jsonArray.length();
			
			for(int i = 0; i < len; i++)
			{
				JSONObject jsonContact = jsonArray.getJSONObject(i);
				
				// Both keys are required; a missing one throws and ends the loop at that entry,
				// keeping the earlier carts.
				String id = jsonContact.getString("TableID");
				String displayName = jsonContact.getString("TableName");
				if(typeLabels.containsKey(displayName)){
					displayName = typeLabels.get(displayName);
				}
				
				int count = jsonContact.optInt("TotalInCart", 0);
				
				MraCartInfo cartInfo = new MraCartInfo(id, displayName, count);
				list.add(cartInfo);
			}
		}
		catch (Exception e) 
		{
			String message = "Error converting JSON to CartInfo";
			Log.e(logTag, message, e);
		}	
			
		return list.toArray(new MraCartInfo[list.size()]);

	}
}
