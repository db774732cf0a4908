/*
 * Describes one row of search criteria: a key, a value that the two-argument constructor leaves
 * null, and a row type fixed at construction. Index, enabled, options and extras are set
 * afterward; until then index is 0, enabled is false and the rest are null. The options array and
 * the extras bundle are stored and returned as the same objects, not copies.
 */
package com.aldevex.models;

import android.os.Bundle;

import com.aldevex.search.SearchCriteriaRowType;

public class SearchCriterion {
  private int index;
  private String key;
  private String value;
  private boolean enabled;
  private SearchCriteriaRowType rowType;
  private String[] options;
  private Bundle extras;
  
  public SearchCriterion(String key, SearchCriteriaRowType rowType) {
    this.key = key;
    this.rowType = rowType;
  }
  
  public SearchCriterion(String key, String value, SearchCriteriaRowType rowType) {
    this.key = key;
    this.value = value;
    this.rowType = rowType;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public SearchCriteriaRowType getRowType() {
    return rowType;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String[] getOptions() {
    return options;
  }

  public void setOptions(String[] options) {
    this.options = options;
  }

  public Bundle getExtras() {
    return extras;
  }

  public void setExtras(Bundle extras) {
    this.extras = extras;
  }
}
