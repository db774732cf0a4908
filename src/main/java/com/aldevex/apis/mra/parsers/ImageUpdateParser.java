/*
 * Turns an image-update response into an ImageUpdate, collecting each string in "error-messages"
 * and then reading the "success" flag. parse reads the stream and delegates to parseErrors.
 */
package com.aldevex.apis.mra.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUpdateParser implements JsonStreamParser<ImageUpdate> 
{
	private final static String logTag = ImageUpdateParser.class.getSimpleName();

	public ImageUpdateParser()
	{
		
	}
	
	/**
	 * Success is read only after every message is added; a missing "error-messages" array
	 * is treated as empty.
	 */
	public ImageUpdate parseErrors(String jsonString)
	{
		// This same object is returned even on error, keeping any messages added before the
		// failure and leaving success at the ImageUpdate default.
		ImageUpdate imageUpdate = new ImageUpdate();
		try
		{
			JSONObject jsonObject = new JSONObject(jsonString);
			
			JSONArray jsonArray = jsonObject.has("error-messages") ? jsonObject.getJSONArray("error-messages") : new JSONArray();
			
			for(int i = 0; i < jsonArray.length(); i++)
			{
				imageUpdate.addErrorMessage(jsonArray.getString(i));
			}
			
			// getBoolean throws when "success" is absent; that is logged, and the messages already
			// added are kept.
			imageUpdate.setSuccess(jsonObject.getBoolean("success"));
						
		}
		catch (Exception e) 
		{
			String message = "Unable to convert JSON to error message";
			Log.e(logTag, message);
		}	
		return imageUpdate;

	}
	
	@Override
	public ImageUpdate parse(InputStream stream) 
	{
		String jsonStringData = ApiRouter.readAll(stream);
		return parseErrors(jsonStringData);
	}
}
