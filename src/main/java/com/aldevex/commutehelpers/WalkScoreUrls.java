/*
 * Builds Walk Score request parameters and URLs for travel-time polygons and point-to-point routes
 * from a CommuteTime, and flattens a polygon response into map polygons. ALL_MODES lists the modes
 * the manager may send here. Route requests set no precision or travel time, and the congestion
 * flag adds a parameter only when rush hour is on.
 */
package com.aldevex.commutehelpers;

import com.aldevex.constants.CommuteType;
import com.aldevex.models.CommuteTime;
import com.aldevex.models.WalkScoreResponse;
import com.aldevex.search.CoordinateRegionPolygon;
import com.walkscore.api.WalkScoreRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WalkScoreUrls
{
	public static final String TAG = WalkScoreUrls.class.getSimpleName();
	public static final List<CommuteType> ALL_MODES = Arrays.asList(CommuteType.DRIVE, CommuteType.TRANSIT, CommuteType.BIKE, CommuteType.WALK);
	
	public static WalkScoreRequest createTimeParams(CommuteTime time)
	{
		WalkScoreRequest params = new WalkScoreRequest();
		params.setOrigin(String.format(Locale.US, "%f,%f", time.getLatitude(), time.getLongitude()));
		params.setMode(time.getCommuteType());
		params.setTravelTime(time.getDuration());
		// Precision is fixed at 3 for every polygon request.
		params.setPrecision(3);
		params.setCongestion(time.isRushHour());
		return params;
	}
	
	public static WalkScoreRequest createRouteParams(CommuteTime time, double latitude, double longitude)
	{
		WalkScoreRequest params = new WalkScoreRequest();
		params.setMode(time.getCommuteType());
		params.setOrigin(String.format(Locale.US, "%f,%f", time.getLatitude(), time.getLongitude()));
		params.setDestination(String.format(Locale.US, "%f,%f", latitude, longitude));
		params.setCongestion(time.isRushHour());
		return params;
	}
	
	public static String buildPolygonUrl(WalkScoreRequest params, String apiKey)
	{
		StringBuilder url = new StringBuilder("https://api2.walkscore.com/api/v1/traveltime_polygon/json");
		url.append("?").append("wsapikey").append("=").append(apiKey);
		url.append("&").append("origin").append("=").append(params.getOrigin());
		// The mode's string form is lowercased for the query.
		url.append("&").append("mode").append("=").append(params.getMode().toString().toLowerCase());
		url.append("&").append("time").append("=").append(params.getTravelTime());
		url.append("&").append("precision").append("=").append(params.getPrecision());
		// Congestion is sent only as YES; when it is off the parameter is left out rather than
		// sent as NO.
		if(params.isCongestion()) url.append("&").append("congestion").append("=").append("YES");
		return url.toString();
	}
	
	public static String buildRouteUrl(WalkScoreRequest params, String apiKey)
	{
		StringBuilder url = new StringBuilder("https://api2.walkscore.com/api/v1/traveltime/json");
		url.append("?").append("wsapikey").append("=").append(apiKey);
		url.append("&").append("mode").append("=").append(params.getMode().toString().toLowerCase());
		url.append("&").append("origin").append("=").append(params.getOrigin());
		url.append("&").append("destination").append("=").append(params.getDestination());
		if(params.isCongestion()) url.append("&").append("congestion").append("=").append("YES");
		return url.toString();
	}
	
	/**
	 * Walks a four-level array of polygons, then rings, then points; each ring, including any
	 * after the first in a polygon, becomes its own CoordinateRegionPolygon.
	 */
	public static List<CoordinateRegionPolygon> toPolygons(WalkScoreResponse result)
	{
		List<CoordinateRegionPolygon> polygons = new ArrayList<CoordinateRegionPolygon>();
		
		double[][][][] coordinatePolygons = result.getGeometry().getCoordinates();
		for(double[][][] coordinatePolygon : coordinatePolygons)
		{
			for(double[][] coordinateRegion : coordinatePolygon)
			{
				CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
				for(double[] coordinate : coordinateRegion)
				{
					// Each pair is passed to addPoint in the reverse of its stored order, second
					// value first, whereas the Inrix conversion keeps the stored order.
					polygon.addPoint(coordinate[1], coordinate[0]);
				}
				polygons.add(polygon);
			}
		}
		return polygons;
	}
}
