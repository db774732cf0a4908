/*
 * Runs one commute-time lookup against the WalkScore service on a background thread and reports
 * the outcome to an optional callback. doInBackground builds a request from the first CommuteTime,
 * calls the service and turns an OK response into a CommuteTimeState that holds the response
 * polygons. An exception, a null response or a non-OK status yields null. onPostExecute then sends
 * null to onFailure and a state to onSuccess, tagging both with the list index and item position
 * given at construction. The listener must be set before the task finishes, or the result is only
 * logged.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.SearchResultCallback;
import com.aldevex.commute.CommuteTimeState;
import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.http.WalkScoreApi;
import com.aldevex.models.CommuteTime;
import com.aldevex.models.WalkScoreResult;
import com.aldevex.search.CoordinateRegionPolygon;
import com.walkscore.api.WalkScoreRequest;
import com.walkscore.constants.WalkScoreStatus;

import java.util.List;

public class WalkScoreCommuteTask extends AsyncTask<CommuteTime, Integer, CommuteTimeState>
{
	public static final String TAG = WalkScoreCommuteTask.class.getSimpleName();
	
	private final WalkScoreApi service;
	
	/**
	 * Handed back as they are to both listener callbacks, so the caller can match the result to
	 * its list entry.
	 */
	private final int listIndex;
	private final int itemPosition;
	
	/**
	 * optional callback listener
	 */
	private SearchResultCallback listener;
	/**
	 * Only forwarded as the last argument of onSuccess.
	 */
	private final boolean showResults;
	
	@Override
	protected CommuteTimeState doInBackground(CommuteTime... params)
	{
		return buildCommuteResult(params);
	}
	
	@Override
    protected void onPostExecute(CommuteTimeState result)
	{
		notifyResult(result);
    }
	
	/**
	 * @param service An instance of the WalkScore rest client
	 */
	public WalkScoreCommuteTask(WalkScoreApi service, int listIndex, int itemPosition, boolean showResults)
	{
		this.service = service;
		this.listIndex = listIndex;
		this.itemPosition = itemPosition;
		this.showResults = showResults;
	}
	
	/**
	 * Only params[0] is used, so calling with no arguments throws ArrayIndexOutOfBoundsException.
	 * Every failure path returns null, which notifyResult reports as a failure.
	 */
	protected CommuteTimeState buildCommuteResult(CommuteTime... params)
	{
		CommuteTimeState result = null;
		CommuteTime time = params[0];
		
		WalkScoreRequest request = WalkScoreUrls.createTimeParams(time);
		WalkScoreResult wsResult;
		try
		{
			wsResult = service.getWalkScore(request);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Result error", e);
			return result;
		}
		
        if (wsResult == null) {
        	Log.w(TAG, "NO WALK SCORE RESULT");
        } else if (WalkScoreStatus.OK.equals(wsResult.getStatus())) {
        	List<CoordinateRegionPolygon> shape = WalkScoreUrls.toPolygons(wsResult.getResponse());
        	result = new CommuteTimeState(time, shape);
        } else {
        	Log.w(TAG, "WALKSCORE SERVICE RETURNED NON-ZERO RESULT STATUS: "+wsResult.getStatus().toString());
        }
		return result;
	}
	
	/**
	 * Called from onPostExecute on the UI thread. The listener check comes first, so with no
	 * listener even a failed request is only logged as an unregistered listener.
	 */
	protected void notifyResult(CommuteTimeState result)
	{
		if (listener == null) {
			Log.w(TAG, "NO WALKSCORE REQUEST LISTENER REGISTERED");
        	return;
		}
		
		if (result == null) {
			Log.e(TAG, "ERROR PERFORMING WALKSCORE SERVICE REQUEST");
        	listener.onFailure(listIndex, itemPosition);
        	return;
		}
		
		CommuteTime time = result.getTime();
		List<CoordinateRegionPolygon> shape = result.getPolygons();
    	// The fifth argument is always null from this task.
    	listener.onSuccess(listIndex, itemPosition, time, shape, null, showResults);
	}
	
	public void setListener(SearchResultCallback listener) {
		this.listener = listener;
	}
	
}
