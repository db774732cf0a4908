/*
 * Holds two strings that are set after construction; both start as null.
 */
package com.aldevex.models;

public class StringPair {
  private String first;
  private String second;

  public StringPair() {
  }

  public String getFirst() {
    return first;
  }

  public void setFirst(String first) {
    this.first = first;
  }

  public void setSecond(String second) {
    this.second = second;
  }
}
