/*
 * Receives request failures and successful changes from FavoritesManager, which passes
 * FavoriteEvent objects.
 */
package com.aldevex.favorites;

public interface FavoritesListener
{
  public void failedWithError(Exception ex);

  public void favoritesModified(Object event);
}
