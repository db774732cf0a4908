/*
 * Wraps three calls to the property search web service through one SimpleHttpApi, with service
 * URLs built by PropertySearchWebService.serviceUrl. The two fetches parse the reply with
 * AgentResultParser, while setBranding reads the reply and ignores it.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentResult;
import com.aldevex.parsers.AgentResultParser;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The brand's agents: GET the agents service (optionally ?agent_id=) gives a JSON array of agents;
 * POST form email_address, password[, agent_id] to the userBranding service ties a consumer to an
 * agent, or unties it when no agent id is sent.
 */
public class AgentApi {

	/**
	 * One client per AgentApi instance, shared by all of its calls.
	 */
	private final SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());

	public AgentResult fetchAgents() throws IOException, AldeVexException {
		return api.execute(api.createGet(PropertySearchWebService.serviceUrl("agents")), new AgentResultParser());
	}

	/**
	 * An empty Agent when the id names no agent.
	 */
	public Agent fetchAgent(String agentId) throws IOException, AldeVexException {
		AgentResult result = api.execute(api.createGet(PropertySearchWebService.serviceUrl("agents"),
				new BasicNameValuePair("agent_id", agentId)), new AgentResultParser());
		List<Agent> agents = result.getResults();
		// Only the first agent is used when the service returns several.
		return agents.isEmpty() ? new Agent() : agents.get(0);
	}

	public void setBranding(String username, String password, String agentId) throws IOException, AldeVexException {
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("email_address", username),
				new BasicNameValuePair("password", password),
				agentId != null ? new BasicNameValuePair("agent_id", agentId) : null,
		};
		// The reply body is read as a string and discarded, so a failed call shows up only as one
		// of the declared exceptions.
		api.executeForString(api.createPost(PropertySearchWebService.serviceUrl("userBranding"), params));
	}
}
