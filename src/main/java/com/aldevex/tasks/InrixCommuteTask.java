/*
 * Requests a drive-time polygon for one commute time from the INRIX client. It reports the result
 * to a SearchResultCallback, tagged with the requestId and position given at construction.
 * queryCommute tries once with the current token, then refreshes the token through InrixTask and
 * tries once more. A null state means the token refresh or the final request failed. deliverResult
 * also returns the possibly refreshed authToken, so the caller can reuse it.
 */
package com.aldevex.tasks;

import android.util.Log;

import com.inrix.model.InrixRequest;
import com.aldevex.SearchResultCallback;
import com.aldevex.commute.CommuteTimeState;
import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.http.InrixHttpApi;
import com.aldevex.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public class InrixCommuteTask extends InrixTask<CommuteTime, Void, CommuteTimeState> {
	public static final String TAG = InrixCommuteTask.class.getSimpleName();
	
	private final int requestId;
	private final int position;
	private final boolean forceRefresh;
	
	private SearchResultCallback listener;
	
	public InrixCommuteTask(InrixHttpApi client, String authToken, int requestId, int position, boolean forceRefresh) {
		super(client, authToken);
		
		this.requestId = requestId;
		this.position = position;
		this.forceRefresh = forceRefresh;
	}
	
	@Override
	protected CommuteTimeState doInBackground(CommuteTime... params) {
		// Only the first CommuteTime is used.
		return queryCommute(params);
	}
	
	@Override
	protected void onPostExecute(CommuteTimeState result) {
		deliverResult(result);
	}
	
	protected CommuteTimeState queryCommute(CommuteTime... params) {
		CommuteTimeState result = null;
		
		CommuteTime time = params[0];
		InrixRequest request = CommuteUrls.createTimeParams(time);
		
		// With no token, the first attempt is skipped and a token is fetched straight away.
		if (authToken != null) {
			try {
				List<CoordinateRegionPolygon> polygons = CommuteUrls.toPolygons(
					client.requestDriveTimePolygon(authToken, request));
				result = new CommuteTimeState(time, polygons);
				return result;
			} catch (Exception e) {
				Log.w(TAG, "UNABLE TO COMPLETE INRIX SERVICE REQUEST");
			}
		}
		
		try {
			// Reached when there was no token or the first request threw; a successful refresh
			// replaces authToken.
			refreshAuthToken();
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO OBTAIN AN INRIX AUTH TOKEN");
			return result;
		}
		
		try {
			List<CoordinateRegionPolygon> polygons = CommuteUrls.toPolygons(
				client.requestDriveTimePolygon(authToken, request));
			result = new CommuteTimeState(time, polygons);
			return result;
		} catch (Exception e) {
			Log.w(TAG, "UNABLE TO COMPLETE INRIX SERVICE REQUEST");
		}
		
		return result;
	}
	
	protected void deliverResult(CommuteTimeState result) {
		if (listener == null) {
			Log.w(TAG, "NO INRIX REQUEST LISTENER REGISTERED");
		} else {
			if (result == null) {
				listener.onFailure(requestId, position);
			} else {
				List<CoordinateRegionPolygon> polygons = result.getPolygons();
				// A state whose polygon list is null is also reported as a failure.
				if (polygons == null) {
					listener.onFailure(requestId, position);
				} else {
					CommuteTime time = result.getTime();
					// forceRefresh is echoed back unchanged; this task does not act on it.
					listener.onSuccess(requestId, position, time, polygons, authToken, forceRefresh);
				}
			}
		}
	}

	public void setListener(SearchResultCallback listener) {
		this.listener = listener;
	}
}
