/*
 * Parses contact data. parseList turns a list response, wrapped in "Contacts" or bare, into a
 * MatrixContact array sorted by display name. parse reads a single contact, optionally nested
 * under "Contact", together with its saved searches and auto-emails. parseList keeps the contacts
 * read before an error, while parse returns null on any error. The two private helpers take
 * JSON-array text and let JSONException reach parse, which catches it.
 */
package com.aldevex.apis.mra.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.models.SavedSearch;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactParser implements JsonStreamParser<MatrixContact> 
{
	private final static String logTag = ContactParser.class.getSimpleName();


	public ContactParser()
	{
			
	}
	
	/**
	 * Each entry needs ID, FirstName, LastName and Email plus either PhoneHome or Phone. A missing
	 * key stops the loop at that entry and keeps earlier contacts, and sorting still runs on
	 * whatever was read.
	 */
	public MatrixContact[] parseList(String jsonStringData)
	{
		List<MatrixContact> list = new ArrayList<MatrixContact>();
		
		try
		{
			JSONArray jsonArray;
			
			try
			{
				JSONObject jsonObject = new JSONObject(jsonStringData);
				jsonArray = jsonObject.getJSONArray("Contacts");
			}
			catch(JSONException e2)//we support an array without the "Contacts" outer wrapper
			{
				jsonArray = new JSONArray(jsonStringData);
			}
				
			int len = jsonArray.length();
			
			for(int i = 0; i < len; i++)
			{
				JSONObject jsonContact = jsonArray.getJSONObject(i);
				
				int id = jsonContact.getInt("ID");
				String f = jsonContact.getString("FirstName");
				String l = jsonContact.getString("LastName");
				String e = jsonContact.getString("Email");
				String p;
				// PhoneHome wins when present; Phone is read only without it, and getString throws
				// if neither exists.
				if(jsonContact.has("PhoneHome")){
					p = jsonContact.getString("PhoneHome");
				}else{
					p = jsonContact.getString("Phone");
				}
				
				MatrixContact contact = new MatrixContact(id, f, l, e, p);
				list.add(contact);
			}			
		}
		catch (Exception e) {
			String message = "Error converting JSON to contact";
			Log.e(logTag, message, e);
		}		
		// Sorting compares display names with String.compareTo, which is case-sensitive: "Zoe"
		// sorts before "adam".
		Collections.sort(list, new ITread_much_Comparator());

		return list.toArray(new MatrixContact[list.size()]);

		
	}
	@Override
	public MatrixContact parse(InputStream stream) 
	{
		try
		{
			JSONObject jsonObject;
			String jsonStringData = ApiRouter.readAll(stream); 
			jsonObject = new JSONObject(jsonStringData);
			
			// Without the wrapper, the top-level object itself is treated as the contact.
			if (jsonObject.has("Contact"))
			{
				jsonObject = jsonObject.getJSONObject("Contact");
			}
							
			// The opt getters tolerate missing basic fields (ID becomes 0 and names become ""),
			// unlike SavedSearches and AutoEmails below, which are required.
			int id = jsonObject.optInt("ID");
			String f = jsonObject.optString("FirstName");
			String l = jsonObject.optString("LastName");
			String e = jsonObject.optString("Email");
			String phone_office = "";
			String phone_mobile = "";
			String p;
			// mraVer is fixed at "v2", so phones are read from PhoneHome, PhoneOffice and
			// PhoneMobile.
			String mraVer = "v2";
			if(mraVer.equals("v2.0") || mraVer.equals("v20") || mraVer.equals("v2")){
				p = jsonObject.optString("PhoneHome");
				phone_office = jsonObject.optString("PhoneOffice");
				phone_mobile = jsonObject.optString("PhoneMobile");
			}else{
				p = jsonObject.optString("Phone");
			}
			// The array is read as text and parsed again by the helper; a missing key throws, and
			// parse returns null.
			String savedSearchesJson = jsonObject.getString("SavedSearches");
			SavedSearch[] savedSearches = parseSavedSearches(savedSearchesJson);
			
			String emailsJson = jsonObject.getString("AutoEmails");
			MraKeyValue[] emails = parseKeyValues(emailsJson);
			
			MatrixContact contact = new MatrixContact(id, f, l, e, p, phone_mobile, phone_office, savedSearches, emails);
			
			return contact;
		}
		catch (Exception e) {
			String message = "Error converting JSON to contact";
			Log.e(logTag, message, e);
		}	
		return null;
	}
	
	/**
	 * Builds one MraKeyValue per array item, taking the key from "ID" and the value from
	 * "Subject". The result is sized to the array length, and a missing field throws to the
	 * caller.
	 */
	private MraKeyValue[] parseKeyValues(String json) throws JSONException{
		JSONArray jsonArray = new JSONArray(json);
		int len = jsonArray.length();
		MraKeyValue[] items = new MraKeyValue[len];
		for(int i = 0; i < len; i++)
		{
			JSONObject jsonItem = jsonArray.getJSONObject(i);
			String key = jsonItem.getString("ID");
			String value = jsonItem.getString("Subject");
				
			MraKeyValue item = new MraKeyValue(key, value);
			items[i] = item;
		}
		return items;
	}
	
	/**
	 * Same pattern as parseKeyValues, pairing "ID" and "Name" into each SavedSearch.
	 */
	private SavedSearch[] parseSavedSearches(String json) throws JSONException{
		JSONArray jsonArray = new JSONArray(json);
		int len = jsonArray.length();
		SavedSearch[] ss = new SavedSearch[len];
		for(int i = 0; i < len; i++)
		{
			JSONObject jsonItem = jsonArray.getJSONObject(i);
			String id = jsonItem.getString("ID");
			String name = jsonItem.getString("Name");
				
			SavedSearch s = new SavedSearch(id, name);
			ss[i] = s;
		}
		
		return ss;		
	}
		
	/**
	 * Raw Comparator that casts both arguments, so it only works on lists of MatrixContact.
	 */
	private class ITread_much_Comparator implements Comparator
	{
		 
		@Override
		public int compare(Object object1, Object object2) 
		{
			
			return compareDisplayNames((MatrixContact) object1, (MatrixContact) object2);
		}

		public int compareDisplayNames(MatrixContact contact1, MatrixContact contact2)
		{
		
			String displayName1 = contact1.getDisplayName();
			String displayName2 = contact2.getDisplayName();
			
			return displayName1.compareTo(displayName2);
		}
		
		
	}
		}
