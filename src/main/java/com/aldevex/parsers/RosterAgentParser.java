/*
 * Reads a JSON array of agent objects, copies a fixed set of snake_case keys into one RosterAgent
 * per element, and appends each to a single RosterAgentResult. That result object exists before
 * parsing starts, so on failure the stack trace is printed and it is returned holding only the
 * agents appended up to that point.
 */
package com.aldevex.parsers;

import com.aldevex.apis.ApiRouter;
import com.aldevex.models.RosterAgent;
import com.aldevex.models.RosterAgentResult;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RosterAgentParser implements JsonStreamParser<RosterAgentResult> {

	@Override
	public RosterAgentResult parse(InputStream stream) {
		String s = ApiRouter.readAll(stream);
		
		RosterAgentResult rosterAgentResult = new RosterAgentResult();
		
		try {
			JSONArray jarr = new JSONArray(s);
			for(int i=0; i<jarr.length(); i++) {
				RosterAgent ra = new RosterAgent();
				// A non-object element throws here and stops the loop at that index.
				JSONObject agent = jarr.getJSONObject(i);

				ra.setAgentId(getStringOrNull(agent, "agent_id"));
				ra.setFirstName(getStringOrNull(agent, "first_name"));
				ra.setLastName(getStringOrNull(agent, "last_name"));
				ra.setPhone(getStringOrNull(agent, "phone"));
				ra.setCellPhone(getStringOrNull(agent, "cell_phone"));
				ra.setEmailAddress(getStringOrNull(agent, "email_address"));
				ra.setPreferredPhone(getStringOrNull(agent, "preferred_phone"));
				ra.setOfficeName(getStringOrNull(agent, "office_name"));
				ra.setOfficeAddress1(getStringOrNull(agent, "office_address1"));
				ra.setOfficeAddress2(getStringOrNull(agent, "office_address2"));
				ra.setOfficeCity(getStringOrNull(agent, "office_city"));
				ra.setOfficeState(getStringOrNull(agent, "office_state"));
				ra.setOfficeZip(getStringOrNull(agent, "office_zip"));
				ra.setOfficeFax(getStringOrNull(agent, "office_fax"));
				ra.setOfficePhone(getStringOrNull(agent, "office_phone"));
				ra.setOfficeId(getStringOrNull(agent, "office_id"));
				ra.setAddress(getStringOrNull(agent, "address"));
				ra.setAddress2(getStringOrNull(agent, "address2"));
				ra.setCity(getStringOrNull(agent, "city"));
				ra.setState(getStringOrNull(agent, "state"));
				ra.setMls(getStringOrNull(agent, "mls"));
				ra.setZipCode(getStringOrNull(agent, "zip_code"));
				ra.setFax(getStringOrNull(agent, "fax"));
				// Agents are appended in array order.
				rosterAgentResult.addAgent(ra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rosterAgentResult;
	}
	
	/**
	 * Treats a missing key and an explicit JSON null alike, returning null for both; other values
	 * come back through optString in string form, so {"mls":3} gives "3".
	 */
	private String getStringOrNull(JSONObject jo, String key) {
		return (jo.isNull(key) ? null : jo.optString(key));
	}
}
