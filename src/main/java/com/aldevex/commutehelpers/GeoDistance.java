/*
 * Computes the great-circle distance in miles with the haversine formula, and converts an Android
 * Location to a Coordinate.
 */
package com.aldevex.commutehelpers;

import android.location.Location;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.Coordinate;

public class GeoDistance 
{
	/**
	 * This is the earth's radius in meters; the distance is the arc angle multiplied by this
	 * radius.
	 */
	private static double earth_radius = 6378140.0;
	private static double meters_to_mile_ratio = 0.000621371192;
	
	public static double distanceInMiles(Coordinate start, Coordinate end) throws AldeVexException 
	{
		if (start == null || end == null) 
		{
			// Null endpoints throw a checked AldeVexException instead of producing a value.
			throw new AldeVexException("One or more points are null");
		}
		double l1 = start.getLatitude() * Math.PI / 180.0;
		double g1 = start.getLongitude() * Math.PI / 180.0;
		double l2 = end.getLatitude() * Math.PI / 180.0;
		double g2 = end.getLongitude() * Math.PI / 180.0;

		double side1 = Math.pow(Math.sin((l1 - l2) / 2), 2.0);
		double side2 = Math.cos(l1) * Math.cos(l2)
				* Math.pow(Math.sin((g1 - g2) / 2), 2.0);

		// For example, points one degree of latitude apart give 0.01745 radians, which is about
		// 111,320 meters or roughly 69.2 miles.
		double radians = Math.asin(Math.sqrt(side1 + side2)) * 2.0;
		
		double meters = radians * earth_radius;
		
		return meters * meters_to_mile_ratio;
	}
	
	public static Coordinate toCoordinate(Location location) 
	{
		return new Coordinate(location.getLatitude(), location.getLongitude());
	}
}
