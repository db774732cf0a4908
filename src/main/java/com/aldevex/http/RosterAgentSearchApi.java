/*
 * Runs a member roster search. The constructor turns each of seven optional criteria into a query
 * parameter or null, and search sends them as one GET to the roster service url and reads the
 * answer with RosterAgentParser. Empty criteria become null entries that SimpleHttpApi.createGet
 * drops, so only filled-in fields reach the query string.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.RosterAgentResult;
import com.aldevex.parsers.RosterAgentParser;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Searches the member roster: GET the roster service with the non-empty criteria among first_name,
 * last_name, agent_id, office_name, office_id, email_address, phone; the answer is a JSON array of
 * roster agents.
 */
public class RosterAgentSearchApi {

	private final SimpleHttpApi api;
	private final NameValuePair[] criteria;

	/**
	 * @param httpClient
	 *          the client to use, or null for a new one
	 */
	public RosterAgentSearchApi(DefaultHttpClient httpClient, String firstName, String lastName, String agentId,
			String officeName, String officeId, String email, String phone) {
		api = new SimpleHttpApi(httpClient != null ? httpClient : BaseHttpApi.createClient());
		// The array keeps a fixed slot for every criterion even when it is empty; e.g. giving only
		// lastName "Lee" leaves six nulls and yields the query last_name=Lee.
		criteria = new NameValuePair[] {
				criterion("first_name", firstName),
				criterion("last_name", lastName),
				criterion("agent_id", agentId),
				criterion("office_name", officeName),
				criterion("office_id", officeId),
				criterion("email_address", email),
				criterion("phone", phone),
		};
	}

	public RosterAgentResult search() throws IOException, AldeVexException {
		// A non-2xx answer throws AldeVexException inside SimpleHttpApi before the parser sees
		// anything.
		return api.execute(api.createGet(PropertySearchWebService.serviceUrl("roster"), criteria), new RosterAgentParser());
	}

	private static NameValuePair criterion(String name, String value) {
		// TextUtils.isEmpty treats null and "" alike, so both leave the criterion out instead of
		// sending an empty value.
		return TextUtils.isEmpty(value) ? null : new BasicNameValuePair(name, value);
	}
}
