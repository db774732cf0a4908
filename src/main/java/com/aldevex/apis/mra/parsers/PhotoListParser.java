/*
 * Builds a list of MraPhoto objects from the "images" array, where each item needs "id" and "url"
 * and may have a "title" and "description". A missing "images" key yields an empty list, and an
 * error keeps the photos parsed so far.
 */
package com.aldevex.apis.mra.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraPhoto;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoListParser implements JsonStreamParser<ArrayList<IMraPhoto>> 
{

	private final static String logTag = PhotoListParser.class.getSimpleName();
	
	public PhotoListParser(){}
	@Override
	public ArrayList<IMraPhoto> parse(InputStream stream) {
	
		ArrayList<IMraPhoto> photos = new ArrayList<IMraPhoto>();
		
		try
		{
			String jsonStringData = ApiRouter.readAll(stream); 
			JSONObject jsonObject = new JSONObject(jsonStringData);
			
			if (jsonObject.has("images"))
			{
				JSONArray photosArray = jsonObject.getJSONArray("images");
				
				for(int i = 0; i < photosArray.length(); i++)
				{
					JSONObject photoObject = photosArray.getJSONObject(i);
					
					// A missing id or url throws and ends the loop at that photo.
					String id = photoObject.getString("id");
					String photoUrl = photoObject.getString("url");
					// Title and description default to "", and the literal text "null" is also
					// turned into "".
					String photoTitle = "";
					if(photoObject.has("title")){
						photoTitle = photoObject.getString("title");
						if(photoTitle.equals("null")){
							photoTitle = "";
						}
					}
					String photoDesc = "";
					if(photoObject.has("description")){
						photoDesc = photoObject.getString("description");
						if(photoDesc.equals("null")){
							photoDesc = "";
						}
					}
					
					// The same url fills both URL arguments, and the last argument is 0 for every
					// photo.
					MraPhoto photo = new MraPhoto(id, photoUrl, photoUrl, photoTitle, photoDesc, 0);
					
					photos.add(photo);
				}
			}
		}
		catch (Exception e) 
		{
			String message = "Error converting JSON to IMraPhoto";
			Log.e(logTag, message, e);
		}	
			
		return photos;
	}

	
}
