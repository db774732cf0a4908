/*
 * Reads the whole stream as one JSON object and copies each subscription and identity key that is
 * present, as a string, into a new AgentSubscription.
 */
package com.aldevex.parsers;

import com.aldevex.apis.ApiRouter;
import com.aldevex.models.AgentSubscription;

import java.io.InputStream;

import org.json.JSONObject;

public class AgentSubscriptionParser implements JsonStreamParser<AgentSubscription> {
	private static final String TAG = AgentSubscriptionParser.class.getSimpleName();  

	
	@Override
	public AgentSubscription parse(InputStream stream) {
		String json = ApiRouter.readAll(stream);
		AgentSubscription as = new AgentSubscription();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			// A key that is absent leaves the matching setter uncalled, so that field keeps the
			// model's default.
			if(jsonObject.has("Trial"))
				as.setTrial(jsonObject.getString("Trial"));
			if(jsonObject.has("TrialExpired"))
				as.setTrialExpired(jsonObject.getString("TrialExpired"));
			if(jsonObject.has("Subscription"))
				as.setSubscription(jsonObject.getString("Subscription"));
			if(jsonObject.has("PayingMember"))
				as.setPayingMember(jsonObject.getString("PayingMember"));
			// The AgentID value is stored as the username.
			if(jsonObject.has("AgentID"))
			     as.setUsername(jsonObject.getString("AgentID"));
			if(jsonObject.has("FirstName"))
			     as.setFirstName(jsonObject.getString("FirstName"));
			if(jsonObject.has("LastName"))
			     as.setLastName(jsonObject.getString("LastName"));
			if(jsonObject.has("EmailAddress"))
			     as.setEmailAddress(jsonObject.getString("EmailAddress"));
		} catch (Exception je) {
			// Any failure, including a body that is not a JSON object, returns null instead of a
			// partly filled object.
			je.printStackTrace();
			as = null;
		}
		
		return as;
	}

}
