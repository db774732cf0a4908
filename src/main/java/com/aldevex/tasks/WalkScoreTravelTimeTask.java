/*
 * Fetches WalkScore travel-time details for one request on a background thread and reports the
 * travel time to an optional ProgressCallback, keyed by the request id. An exception from the
 * service becomes a null result, which is reported through onProgress(requestId) instead of
 * onProgressDetail.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.ProgressCallback;
import com.aldevex.http.WalkScoreApi;
import com.aldevex.models.WalkScoreResult;
import com.walkscore.api.WalkScoreRequest;

public class WalkScoreTravelTimeTask extends AsyncTask<WalkScoreRequest, Integer, WalkScoreResult> {

	public static final String TAG = WalkScoreTravelTimeTask.class.getSimpleName();

	private WalkScoreApi service;

	/**
	 * Passed to the listener in both the success and the failure callback, so results from several
	 * tasks can be told apart.
	 */
	private final int requestId;

	/**
	 * optional callback listener
	 */
	private ProgressCallback listener;

	@Override
	protected WalkScoreResult doInBackground(WalkScoreRequest... params) {
		return fetchWalkScore(params);
	}

	@Override
	protected void onPostExecute(WalkScoreResult result) {
		notifyTravelTime(result);
	}

	public WalkScoreTravelTimeTask(WalkScoreApi service, int requestId) {
		this.service = service;
		this.requestId = requestId;
	}

	/**
	 * Only the first request is sent; any further requests are ignored.
	 */
	protected WalkScoreResult fetchWalkScore(WalkScoreRequest... params) {
		WalkScoreResult wsResult;

		try {
			wsResult = service.getWalkScoreDetails(params[0]);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()), e);
			wsResult = null;
		}
		return wsResult;
	}

	protected void notifyTravelTime(WalkScoreResult result) {
		Log.d(TAG, "AsyncTask - onPostExecute (defined in WalkScoreTravelTimeTask)");
		if (listener == null) {
			Log.w(TAG, "NO WALKSCORE REQUEST LISTENER REGISTERED");
        	return;	
		} 

		if (result == null) {
			Log.e(TAG, "ERROR PERFORMING WALKSCORE SERVICE REQUEST");
			listener.onProgress(requestId);
        	return;
		}

		int time = result.getResponse().getTravelTime();
		listener.onProgressDetail(requestId, time);
	}

	public void setListener(ProgressCallback listener) {
		this.listener = listener;
	}
}
