/*
 * Describes a latitude and longitude box by its edges, center and span, and tests whether a point
 * lies inside it.
 */
package com.aldevex.search;

public interface GeoBounds {
	public double getMaxLatitude();
	public double getMaxLongitude();
	public double getMinLatitude();
	public double getMinLongitude();

	public boolean containsPoint(double latitude, double longitude);
	
	public double getCenterLatitude();
	public double getCenterLongitude();
	
	public double getLatitudeDelta();
	public double getLongitudeDelta();
}
