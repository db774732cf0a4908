/*
 * Reads a top-level JSON array from a UTF-8 stream and lets Gson bind each element, one at a time,
 * to an Agent, then wraps the list in an AgentResult.
 */
package com.aldevex.parsers;

import com.aldevex.models.Agent;
import com.aldevex.models.AgentResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AgentResultParser implements JsonStreamParser<AgentResult> {

	@Override
	public AgentResult parse(InputStream input) {
        com.google.gson.stream.JsonReader reader = null;
        try {
            reader = new com.google.gson.stream.JsonReader(
                    new InputStreamReader(input, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        com.google.gson.Gson gson = new com.google.gson.Gson();
        List<Agent> agents = new ArrayList<Agent>();
        try {
            // The body must start with an array; each hasNext pass consumes exactly one element,
            // so an empty array yields an empty list.
            reader.beginArray();
            while (reader.hasNext()) {
                Agent agent = (Agent) gson.fromJson(reader, Agent.class);
                agents.add(agent);
            }

            reader.endArray();
            reader.close();
        } catch (IOException e) {
            // Read or syntax failures surface as unchecked exceptions rather than as a partial
            // result.
            throw new RuntimeException(e);
        }

		return new AgentResult(agents);
	}
	
}
