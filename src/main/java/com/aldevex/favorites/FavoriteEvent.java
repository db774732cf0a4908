/*
 * Holds the user id, comId and add flag of a completed favorites change; it offers no getters.
 */
package com.aldevex.favorites;

public class FavoriteEvent
{
  private int uid;
  private String comId;
  private boolean adding;

  public FavoriteEvent(int userId, String comId, boolean adding)
  {
    this.uid = userId;
    this.comId = comId;
    this.adding = adding;
  }  
}
