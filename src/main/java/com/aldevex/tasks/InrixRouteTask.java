/*
 * Fetches one route from the INRIX client for the first request parameter. It reports the route's
 * travel time in minutes to a ProgressCallback under requestId. As in the commute task, it
 * refreshes the token through InrixTask and retries once when there is no token or the first
 * request fails.
 */
package com.aldevex.tasks;

import android.util.Log;

import com.inrix.model.InrixRoute;
import com.inrix.model.InrixRequest;
import com.aldevex.ProgressCallback;
import com.aldevex.http.InrixHttpApi;

public class InrixRouteTask extends InrixTask<InrixRequest, Void, InrixRoute> {
	public static final String TAG = InrixRouteTask.class.getSimpleName();
	
	private ProgressCallback listener;
	
	private final int requestId;
	
	public InrixRouteTask(InrixHttpApi client, String authToken, int requestId) {
		super(client, authToken);
		this.requestId = requestId;
	}
	
	@Override
	protected InrixRoute doInBackground(InrixRequest... params) {
		return queryRoute(params);
	}
	
	@Override
	protected void onPostExecute(InrixRoute result) {
		deliverRoute(result);
	}
	
	protected InrixRoute queryRoute(InrixRequest... params) {
		InrixRoute result = null;
		
		if (authToken != null) {
			try {
				result = client.requestRoute(authToken, params[0]);
				return result;
			} catch (Exception e) {
				Log.w(TAG, "UNABLE TO COMPLETE INRIX SERVICE REQUEST");
			}
		}
		
		try {
			refreshAuthToken();
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO OBTAIN AN INRIX AUTH TOKEN");
			// If the token refresh fails, the second attempt is skipped and null is returned.
			return result;
		}
		
		try {
			result = client.requestRoute(authToken, params[0]);
		} catch (Exception e) {
			Log.w(TAG, "UNABLE TO COMPLETE INRIX SERVICE REQUEST");
		}
			
		return result;
	}
	
	protected void deliverRoute(InrixRoute result) {
		Log.d(TAG, "AsyncTask - onPostExecute (defined in InrixTravelTimeTask)");
		
		if (listener == null) {
			Log.w(TAG, "NO INRIX REQUEST LISTENER REGISTERED");
		} else if (result == null) {
			Log.e(TAG, "ERROR PERFORMING WALKSCORE SERVICE REQUEST");
			// A failure is signalled by onProgress without detail; a success goes to
			// onProgressDetail with the travel time.
			listener.onProgress(requestId);
		} else {
			listener.onProgressDetail(requestId, result.getTravelTimeMinutes());			
		}
	}

	public void setListener(ProgressCallback listener) {
		this.listener = listener;
	}
}
