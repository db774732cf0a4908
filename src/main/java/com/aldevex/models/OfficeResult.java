/*
 * Holds a list of Office results under the BaseModel type.
 */
package com.aldevex.models;

import java.util.List;

public class OfficeResult extends BaseModel {
  private List<Office> results;

  public List<Office> getResults() {
    return results;
  }
}
