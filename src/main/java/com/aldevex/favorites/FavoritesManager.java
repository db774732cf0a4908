/*
 * Runs add and remove favorite requests one at a time on a background AsyncTask and reports
 * results to registered FavoritesListener objects. One process-wide instance holds the pending
 * set, which records favorites shown as added before the server confirms: the task marks or
 * unmarks its id in onPreExecute and reverses that change in onPostExecute if the request fails.
 * Requests need a logged-in Session; while one task is running, a second request is refused and
 * reported through failedWithError. onPostExecute clears currentTask, which lets the next request
 * start.
 */
package com.aldevex.favorites;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.api.FavoriteFacade;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.VectorUtils;

import java.util.HashSet;
import java.util.Vector;

public final class FavoritesManager
{
  private static String TAG = FavoritesManager.class.getSimpleName();

  // //////////////////////////////////////////////////////////////////////////
  // SINGLETON OPERATIONS
  // //////////////////////////////////////////////////////////////////////////

  private static FavoritesManager instance = null;

  /**
   * Lazily creates the single instance; synchronized so two concurrent first calls cannot create
   * two instances.
   */
  public static synchronized FavoritesManager getInstance()
  {
    if (instance == null)
    {
      instance = new FavoritesManager();
    }
    return instance;
  }

  // //////////////////////////////////////////////////////////////////////////
  // INSTANCE VARIABLES
  // //////////////////////////////////////////////////////////////////////////

  private final HashSet pendingIds = new HashSet();
  /**
   * Listeners in registration order; add and remove replace this reference with the VectorUtils
   * result, and notification reads it once.
   */
  private Vector listeners = new Vector();
  /**
   * Set when a request starts and cleared in onPostExecute; while it is non-null, new requests are
   * refused.
   */
  private FavoriteTask currentTask;

  // //////////////////////////////////////////////////////////////////////////
  // INSTANCE OPERATIONS
  // //////////////////////////////////////////////////////////////////////////

  public void addListener(FavoritesListener listener)
  {
    this.listeners = VectorUtils.addUnique(this.listeners, listener);
  }

  public void removeListener(FavoritesListener listener)
  {
    this.listeners = VectorUtils.removeItem(this.listeners, listener);
  }

  public synchronized void clearPending()
  {
    pendingIds.clear();
  }

  public synchronized void markPending(String favoriteId)
  {
    this.pendingIds.add(favoriteId);
  }

  private synchronized void unmarkPending(String favoriteId)
  {
    this.pendingIds.remove(favoriteId);
  }

  /**
   * True while the id is marked as favorited locally, which covers a confirmed add as well as one
   * in flight, because a successful add leaves the mark in place.
   */
  public synchronized boolean isPending(String favoriteId)
  {
    return this.pendingIds.contains(favoriteId);
  }

  /**
   * Returns true whenever the user is logged in, even when the request is refused because another
   * task is running; false means nothing was attempted and no listener is called.
   */
  public boolean addFavorite(int userId, String comId)
  {
    boolean performing = false;
    if (Session.isLoggedIn())
    {
      if (currentTask == null)
      {
        currentTask = new FavoriteTask(userId, comId, true);
        currentTask.execute();
      }
      else
      {
        // The message names the operation already running, not the one just requested.
        String message = (currentTask.isAdding() ? "Adding to" : "Removing from")
            + " favorites already!";
        notifyFailed(new AldeVexException(message));
      }
      performing = true;
    }
    return performing;
  }

  /**
   * Mirrors addFavorite with adding set to false.
   */
  public boolean removeFavorite(int userId, String comId)
  {
    boolean performing = false;
    if (Session.isLoggedIn())
    {
      if (currentTask == null)
      {
        currentTask = new FavoriteTask(userId, comId, false);
        currentTask.execute();
      }
      else
      {
        String message = (currentTask.isAdding() ? "Adding to" : "Removing from")
            + " favorites already!";
        notifyFailed(new AldeVexException(message));
      }
      performing = true;
    }
    return performing;
  }

  // //////////////////////////////////////////////////////////////////////////
  // NOTIFICATION
  // //////////////////////////////////////////////////////////////////////////

  private void notifyModified(Object event)
  {
    // Reads the listener reference once so a concurrent add or remove cannot change this loop's
    // bounds; a Throwable from one listener is logged and the remaining listeners are still
    // called.
    Vector snapshot = this.listeners;
    int size = snapshot != null ? snapshot.size() : 0;
    for (int i = 0; i < size; i++)
    {
      FavoritesListener listener = (FavoritesListener) snapshot.elementAt(i);
      try
      {
        listener.favoritesModified(event);
      }
      catch (Throwable t)
      {
        Log.e(TAG, "Error notifying favorite listener of success", t);
      }
    }
  }

  private void notifyFailed(Exception ex)
  {
    // Same delivery rules as notifyModified.
    Vector snapshot = this.listeners;
    int size = snapshot != null ? snapshot.size() : 0;
    for (int i = 0; i < size; i++)
    {
      FavoritesListener listener = (FavoritesListener) snapshot.elementAt(i);
      try
      {
        listener.failedWithError(ex);
      }
      catch (Throwable t)
      {
        Log.e(TAG, "Error notifying favorite listener of failure", t);
      }
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // INNER CLASS - FavoriteTask
  // //////////////////////////////////////////////////////////////////////////

  private class FavoriteTask extends AsyncTask<Void, Void, Exception>
  {
    private int uid;
    private String comId;
    private boolean adding;

    public FavoriteTask(int userId, String comId, boolean adding)
    {
      this.comId = comId;
      this.uid = userId;
      this.adding = adding;
    }

    public boolean isAdding()
    {
      return this.adding;
    }

    /**
     * Runs on the main thread before the request: an add marks the id and a remove unmarks it, so
     * isPending shows the requested state at once.
     */
    @Override
    public void onPreExecute()
    {
      if (adding)
      {
        markPending(comId);
      }
      else
      {
        unmarkPending(comId);
      }
    }

    /**
     * Runs off the main thread and returns any failure instead of throwing it, so onPostExecute
     * can report it; null means success.
     */
    @Override
    public Exception doInBackground(Void... arg0)
    {
      Exception ex = null;
      try
      {
        // Credentials come from the APP_PREFS store, with empty strings when absent.
        SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
        String u = prefs.getString("username", "");
        String p = prefs.getString("password", "");

        ResponseStatus response;
        FavoriteFacade favFacade = new FavoriteFacade();
        if (adding)
        {
          response = favFacade.addFavorite(u, p, uid, comId);
        }
        else
        {
          response = favFacade.removeFavorite(u, p, uid, comId);
        }

        // Only a status exactly equal to "success" counts; a null status or any other text becomes
        // an Exception carrying the response's error text.
        boolean success = (response.getStatus() != null) && response.getStatus().equals("success");
        if (!success)
        {
          Log.d(TAG, "Error adding favorite property: #" + comId);
          ex = new Exception(response.getError());
        }
      }
      catch (Exception e)
      {
        ex = e;
        Log.d(TAG, "Exception adding favorite property: #" + comId, e);
        e.printStackTrace();
      }
      return ex;
    }

    /**
     * Runs on the main thread; a failure undoes the onPreExecute change before listeners hear of
     * it.
     */
    @Override
    public void onPostExecute(Exception ex)
    {
      if (ex != null)
      {
        if (adding)
        {
          unmarkPending(comId);
        }
        else
        {
          markPending(comId);
        }
        notifyFailed(ex);
      }
      else
      {
        notifyModified(new FavoriteEvent(uid, comId, true));
      }
      // Cleared last, so a listener that starts a new request during notification is refused.
      currentTask = null;
    }
  }

}
