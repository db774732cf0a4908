package com.aldevex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list of Agent results; the no-arg constructor starts with an empty list, and the other
 * keeps the given list.
 */
public class AgentResult extends BaseModel {

	private List<Agent> results;
	
	public AgentResult() {
		results = new ArrayList<Agent>();
	}
		
	public AgentResult(List<Agent> results) {
		this.results = results;
	}
	
	public List<Agent> getResults() {
		return this.results;
	}
}
