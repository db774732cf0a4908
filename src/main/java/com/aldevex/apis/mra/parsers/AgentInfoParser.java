/*
 * Reads a JSON response from the stream and builds an AgentInfo from it. When the top level has an
 * "Agent" key, that value is handed to Gson with upper-camel-case field naming. Otherwise known
 * top-level keys are copied one by one into a fresh AgentInfo, along with any "mls_ids" pairs. Any
 * read or parse failure is logged, and the method still returns an AgentInfo, possibly empty or
 * partly filled, rather than null.
 */
package com.aldevex.apis.mra.parsers;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldevex.apis.ApiRouter;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.StringPair;
import com.aldevex.parsers.JsonStreamParser;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentInfoParser implements JsonStreamParser<AgentInfo> 
{
	private final static String logTag = AgentInfoParser.class.getSimpleName();

	public AgentInfoParser()
	{
		
	}
	
	@Override
	public AgentInfo parse(InputStream stream) {
		// UPPER_CAMEL_CASE makes Gson match a Java field such as firstName to the JSON key
		// "FirstName", the same capitalised keys the fallback branch reads by hand.
		Gson gson = new GsonBuilder()
		.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
		.create();
		
		// This default instance is what gets returned when reading fails or Gson yields null.
		AgentInfo agentInfo = new AgentInfo();
		
		try
		{
			String jsonStringData = ApiRouter.readAll(stream); 
			JSONObject jsonObject = new JSONObject(jsonStringData);
			
			if (jsonObject.has("Agent"))
			{
				// The "Agent" value is read as text and parsed a second time by Gson, not taken
				// from the already parsed JSONObject.
				String agentJson = jsonObject.getString("Agent");
				
				AgentInfo parsedAgentInfo = gson.fromJson(agentJson, AgentInfo.class);
				// Without this guard a null from Gson would replace the empty default.
				if (parsedAgentInfo != null) { agentInfo = parsedAgentInfo; }
			}
			else
			{
				// Each key is copied only when present, so absent keys leave AgentInfo defaults. A
				// value of the wrong type makes getString or getBoolean throw, which skips every
				// later key but keeps the ones already set.
				if(jsonObject.has("status")) { agentInfo.setStatus(jsonObject.getString("status")); }
				if(jsonObject.has("error_message"))
				{
					agentInfo.setErrorMessage(jsonObject.getString("error_message"));
				}
				if(jsonObject.has("AgentID")) { agentInfo.setAgentID(jsonObject.getString("AgentID")); }
				if(jsonObject.has("FirstName")){agentInfo.setFirstName(jsonObject.getString("FirstName"));}
				if(jsonObject.has("LastName")){agentInfo.setLastName(jsonObject.getString("LastName"));}
				if(jsonObject.has("DoingBusinessAsName")){agentInfo.setDoingBusinessAsName(jsonObject.getString("DoingBusinessAsName"));}
				if(jsonObject.has("EmailAddress"))
				{
					agentInfo.setEmailAddress(jsonObject.getString("EmailAddress"));
				}
				if(jsonObject.has("CanSendAsSelf")){agentInfo.setCanSendAsSelf(jsonObject.getBoolean("CanSendAsSelf"));}
				if(jsonObject.has("CSSUser")) {agentInfo.setCSSUser(jsonObject.getString("CSSUser"));}
				if(jsonObject.has("username")) {agentInfo.setUsername(jsonObject.getString("username"));}
				if (jsonObject.has("source")) {agentInfo.setSource(jsonObject.getString("source"));}
				
					
				if (jsonObject.has("mls_ids"))
				{
					// optJSONArray returns null when "mls_ids" is not an array, so such a value is
					// skipped instead of aborting the parse; entries that are not objects are
					// skipped the same way.
					JSONArray jsonArray = jsonObject.optJSONArray("mls_ids");
					if(jsonArray != null)
					{
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject mlsIdsJsonObject = jsonArray.optJSONObject(i);
							if(mlsIdsJsonObject != null)
							{
								StringPair tempStringPair = new StringPair();
								// The null fallback leaves a missing id as null rather than an
								// empty string.
								tempStringPair.setFirst(mlsIdsJsonObject.optString("mls_id", null));
								tempStringPair.setSecond(mlsIdsJsonObject.optString("mls_agent_id", null));
								agentInfo.getMlsIds().add(tempStringPair);								
							}
						}
					}
				}

			}
		}
		catch (Exception e) {
			String message = "Error converting JSON to Agent";
			Log.e(logTag, message, e);
		}	
		// Runs on both the success and the failure path, so the logged value is exactly what the
		// caller receives.
		Log.d(logTag, "agentInfo: " + agentInfo.toString());
		
		return agentInfo;

	}

	
}
