/*
 * Carries a response's status, error, error title, message and agent id; only error and errorTitle
 * have setters.
 */
package com.aldevex.models;

import android.text.TextUtils;

import java.io.Serializable;

public class ResponseStatus extends BaseModel implements Serializable {
  private static final long serialVersionUID = -1004622707419022066L;
  private String status;
  private String error;
  private String errorTitle;
  private String message;
  private String agentId;

  public String getStatus() {
    return status;
  }

  public String getError() {
    return error;
  }

  /**
   * A null or empty title falls back to a fixed generic heading, so callers always get text to
   * show.
   */
  public String getErrorTitle() {
    return TextUtils.isEmpty(errorTitle) ? "We've spotted an error" : errorTitle;
  }

  public String getMessage() {
    return message;
  }
  
  public String getAgentId() {
    return agentId;
  }

  public void setError(String error) {
    this.error = error;
  }
  
  public void setErrorTitle(String errorTitle) {
    this.errorTitle = errorTitle;
  }
}
