/*
 * Pairs a commute time with the polygons computed for it, holding both references as given and
 * exposing them read-only, with no copying or checks.
 */
package com.aldevex.commute;

import com.aldevex.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public class CommuteTimeState 
{
	private CommuteTime time;
	private List<CoordinateRegionPolygon> polygons;

	public CommuteTimeState(CommuteTime time, List<CoordinateRegionPolygon> polygons) 
	{
		this.time = time;
		this.polygons = polygons;
	}
	
	public CommuteTime getTime() 
	{
		return time;
	}
	
	public List<CoordinateRegionPolygon> getPolygons() 
	{
		return polygons;
	}
}
