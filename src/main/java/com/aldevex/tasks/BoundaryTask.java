/*
 * Downloads boundary GeoJSON from a URL in the background, parses it into polygons, and hands both
 * the extracted coordinates and the polygons to a listener. The raw text is kept in boundaryData
 * between doInBackground and deliverBoundary so the coordinates can be extracted on the UI thread.
 * It is cleared after delivery.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.apis.mra.MraHttpApi;
import com.aldevex.maps.GeoJsonParser;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public class BoundaryTask extends AsyncTask<String, Void, List<CoordinateRegionPolygon>> {

	public interface BoundaryListener {
		
		public void onBoundaryCancelled();
		public void onBoundaryError(CharSequence charSequence);
		public void onBoundaryLoaded(String geoJson, List<CoordinateRegionPolygon> polys);
	}
	
	
	private BoundaryListener listener;
	private String boundaryData;
	
	public BoundaryTask(BoundaryListener listener) {
		
		this.listener = listener;
	}
	
	public boolean isRunning() {
		
		return (getStatus() == Status.RUNNING);
	}
	
	@Override
	protected void onPreExecute() {
		
		// not implemented
	}
	
	@Override
	protected List<CoordinateRegionPolygon> doInBackground(String... params) {
		
		// Only the first parameter is used as the URL. With no parameter, or empty content, null
		// is returned, and deliverBoundary reports that as an error.
		if (params.length > 0) {
			
			MraHttpApi api = MraHttpApi.getInstance();
			
			boundaryData = api.fetchUrlContent(params[0]);

			if (!TextUtils.isEmpty(boundaryData)) {
				
				return GeoJsonParser.parsePolygons(boundaryData);
			}
		}
		
		return null;
	}
	
	@Override
	public void onCancelled() {
		
		if (listener != null) {
			
			listener.onBoundaryCancelled();			
		}
	}
	
	@Override
	protected void onPostExecute(List<CoordinateRegionPolygon> polygons) {
		
		deliverBoundary(polygons);
	}
	
	protected void deliverBoundary(List<CoordinateRegionPolygon> polygons) {
		
		if (listener != null) {
			
			// A null result or a cancelled task gets the generic error message instead of data.
			if (polygons != null && !isCancelled()) {
			
				listener.onBoundaryLoaded(GeoJsonParser.extractCoordinates(boundaryData), polygons);
				
			} else {
				
				listener.onBoundaryError("Error loading boundary data. Please try again.");
			}
			
			// boundaryData is cleared only when a listener is set.
			boundaryData = null;
		}
	}	
}
