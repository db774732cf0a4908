/*
 * Runs a property-database update through PropertyDbUpdateWebService and passes its progress,
 * cancellation, completion and error callbacks on to one optional listener. Each call to start
 * builds a new service, registers this manager as its listener and executes it; cancel stops it
 * only while it is still running. On completion the finish time is saved in shared preferences
 * before the listener is told. An ApiException flushes and deletes the cache and restarts the
 * update, at most once per manager; other errors become a user-facing message.
 */
package com.aldevex.search;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.exceptions.ApiException;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.PropertyUpdateListener;

import java.io.IOException;

public class PropertyDbUpdateManager implements PropertyUpdateListener {
	private static final String logTag = PropertyDbUpdateManager.class.getSimpleName();

	/**
	 * Counts restarts after API errors. It is never reset, so one manager restarts the update at
	 * most once in its life.
	 */
	private int restartCount = 0;
	private PropertyDbUpdateWebService updateService;
	private PropertyUpdateListener listener;
	
	private BaseApplication app = BaseApplication.getInstance();
	
  private GeocodeCache database = app.getPropertyDatabase();
  
  public void setListener(PropertyUpdateListener listener) {
  	this.listener = listener;
  }
  
	public void start() {
		updateService = new PropertyDbUpdateWebService(app, database);
  	updateService.setListener(this);
  	updateService.execute();
	}
  
	public void cancel() {
	  if (updateService != null && updateService.getStatus() != AsyncTask.Status.FINISHED) {
	  	Log.d(logTag, "Property database update cancelled");
	  	updateService.cancel(true);
	  }
	}

	/**
	 * Stored under "lastListingDbUpdate"; commit writes synchronously, so the value is on disk
	 * before the listener hears of completion.
	 */
	private void saveLastUpdateTime(long time) {
		SharedPreferences prefs = app.getSharedPreferences("APP_PREFS", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastListingDbUpdate", time);
		editor.commit();
	}

	@Override
  public void onPropertyUpdateProgress(String message, double complete) {
	  if (listener != null) listener.onPropertyUpdateProgress(message, complete);
  }

	@Override
  public void onPropertyUpdateCancelled() {
	  Log.d(logTag, "onPropertyUpdateCancelled");
	  if (listener != null) listener.onPropertyUpdateCancelled();
  }

	@Override
  public void onPropertyUpdateComplete(final PropertyDbUpdateWebService.UpdateStatus status) {
	  final long timeCompleted = System.currentTimeMillis();
	  Log.d(logTag, "onPropertyUpdateComplete");
		saveLastUpdateTime(timeCompleted);
	  if (listener != null) listener.onPropertyUpdateComplete(status);
  }

	@Override
  public void onPropertyUpdateError(Exception error) {
		// After an API error, reset the database and restart the update once.
    if (error instanceof ApiException && restartCount < 1) {
    	try {
      	// Incremented before the cache work, so an IOException from flush or deleteCache still
      	// uses up the single restart.
      	++restartCount;
	      database.flush();
	      database.deleteCache();
	      // Progress 0 tells the listener the update is starting over.
	      onPropertyUpdateProgress(app.getString(R.string.db_restart_progress_message), 0);
	      start();
      }
      catch (IOException ioe) {
      	Log.e(logTag, "Error restarting property database update", ioe);
      }
    }
    else if (listener != null) {
    	String msg = null;
    	if (error instanceof IOException) {
    	  // Free space is measured on the data directory; under 100000 bytes the low-space text is
    	  // appended to the write-error message.
    	  StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    	  msg = app.getString(R.string.db_write_error_message);
    	  // getAvailableBytes exists only from API 18. Older releases multiply block size by block
    	  // count instead, cast to long because, for example, 4096 × 1000000 would overflow an
    	  // int.
    	  if (Build.VERSION.SDK_INT >= 18) {
    	    if (stat.getAvailableBytes() < 100000) msg += app.getString(R.string.low_disk_space_error_message);
    	  }
    	  else {
      	  int blockSize = stat.getBlockSize();
      	  int availableBlocks = stat.getAvailableBlocks();
      	  if ((long) blockSize * availableBlocks < 100000) msg += app.getString(R.string.low_disk_space_error_message);
    	  }
    	}
    	else {
    		msg = app.getString(R.string.db_update_error_message);
    	}
    	// The listener gets a new Exception holding only the message, not the original error.
    	listener.onPropertyUpdateError(new Exception(msg));
    }
  }

}
