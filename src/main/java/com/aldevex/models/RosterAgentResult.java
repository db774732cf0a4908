/*
 * Collects RosterAgent entries in insertion order; getResults returns the live list, so caller
 * changes show through.
 */
package com.aldevex.models;

import java.util.ArrayList;
import java.util.List;

public class RosterAgentResult extends BaseModel {
  private List<RosterAgent> results;

  public RosterAgentResult() {
    results = new ArrayList<RosterAgent>();
  }

  public void addAgent(RosterAgent agent) {
    results.add(agent);
  }

  public List<RosterAgent> getResults() {
    return results;
  }
}
