/*
 * Reads a bare JSON array and returns its items as strings. On error it logs and returns what was
 * read so far, possibly an empty array.
 */
package com.aldevex.apis.mra.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StringArrayParser implements JsonStreamParser<String[]> 
{
	private final static String logTag = StringArrayParser.class.getSimpleName();

	@Override
	public String[] parse(InputStream stream) 
	{
	
		List<String> list = new ArrayList<String>();
		
		try
		{
			String jsonStringData = ApiRouter.readAll(stream); 
			// The top level must be an array; an object response fails here and gives an empty
			// result.
			JSONArray jsonArray = new JSONArray(jsonStringData);
			int len = jsonArray.length();
			
			for(int i = 0; i < len; i++)
			{
				// optString returns each item's text form, so a number such as 5 becomes "5".
				String item = jsonArray.optString(i);
				list.add(item);
			}
		}
		catch (Exception e) 
		{
			String message = "Error converting JSON to CartInfo";
			Log.e(logTag, message, e);
		}	
			
		return list.toArray(new String[list.size()]);

	}
}
