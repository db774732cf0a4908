/*
 * Pairs a WalkScore status with its response under the BaseModel type.
 */
package com.aldevex.models;

import com.walkscore.constants.WalkScoreStatus;

public class WalkScoreResult extends BaseModel {
  private WalkScoreStatus status;
  private WalkScoreResponse response;

  public WalkScoreStatus getStatus() {
    return status;
  }

  public void setStatus(WalkScoreStatus status) {
    this.status = status;
  }

  public WalkScoreResponse getResponse() {
    return response;
  }

  public void setResponse(WalkScoreResponse response) {
    this.response = response;
  }

  @Override
  public String toString() {
    // Prints both fields through their toString, or as null when unset, e.g.
    // WalkScoreResult{status=null, response=null}.
    return "WalkScoreResult{" +
        "status=" + status +
        ", response=" + response +
        '}';
  }
}
