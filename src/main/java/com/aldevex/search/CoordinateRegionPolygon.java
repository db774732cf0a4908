/*
 * Represents a region bounded by an ordered, growable list of Coordinates. The bounding-box
 * getters rescan every point on each call, and containsPoint tests a location by ray casting over
 * the edges between consecutive points. The region is Iterable and Serializable, and it parcels as
 * a point count followed by latitude/longitude pairs. A static helper checks a location against a
 * list of polygons.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CoordinateRegionPolygon implements Parcelable, GeoBounds, Serializable, Iterable<Coordinate> {

	/**
	 * The list order defines the edges. The last point joins back to the first, so the first point
	 * need not be repeated at the end.
	 */
	private List<Coordinate> mPoints = null;

	public CoordinateRegionPolygon() {
		mPoints = new ArrayList<Coordinate>();
	}

	public CoordinateRegionPolygon(int initialCapacity) {
		mPoints = new ArrayList<Coordinate>(initialCapacity);
	}


	
	public void addPoint(double latitude, double longitude)
	{
		addPoint(new Coordinate(latitude, longitude));
	}

	/**
	 * Stores the given reference, so a later setLatitude or setLongitude on that Coordinate
	 * changes this polygon's shape and bounds.
	 */
	public void addPoint(Coordinate coordinate)
	{
		mPoints.add(coordinate);
	}
	
	/**
	 * Index order is insertion order; an index outside 0 to size()-1 makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public Coordinate getPoint(int index)
	{
		return(mPoints.get(index));
	}
	
	public int size()
	{
		return mPoints.size();
	}
	
	/**
	 * Gives the center of the bounding box, not the centroid of the points. For (0,0), (10,0) and
	 * (0,30) the center latitude is 5. Each call scans the list twice.
	 */
	public double getCenterLatitude() {
		return((getMinLatitude() + getMaxLatitude())/2.0);
	}

	public double getCenterLongitude() {
		return((getMinLongitude() + getMaxLongitude())/2.0);
	}

	public double getLatitudeDelta() 
	{
		return(getMaxLatitude() - getMinLatitude());
	}
	
	public double getLongitudeDelta() 
	{
		return(getMaxLongitude() - getMinLongitude());
	}

	/**
	 * Starts at 180 and keeps any smaller latitude. With no points it returns 180, while the max
	 * getters return -180, so an empty polygon reports a span of -360.
	 */
	public double getMinLatitude()
	{
		double minLatitude = 180.0;
		
		for(Coordinate coord: mPoints)
		{
			minLatitude = (coord.getLatitude() < minLatitude ? coord.getLatitude() : minLatitude);
		}
		
		return(minLatitude);
	}
	
	public double getMinLongitude()
	{
		double minLongitude = 180.0;
		
		for(Coordinate coord: mPoints)
		{
			minLongitude = (coord.getLongitude() < minLongitude ? coord.getLongitude() : minLongitude);
		}
		
		return(minLongitude);
	}
	
	public double getMaxLatitude() {
		double maxLatitude = -180D;
		
		for(Coordinate coord: mPoints)
		{
			maxLatitude = (coord.getLatitude() > maxLatitude ? coord.getLatitude() : maxLatitude);
		}
		
		return(maxLatitude);
	}

	public double getMaxLongitude() {
		double maxLongitude = -180D;
		
		for(Coordinate coord: mPoints)
		{
			maxLongitude = (coord.getLongitude() > maxLongitude ? coord.getLongitude() : maxLongitude);
		}
		
		return(maxLongitude);
	}
	
	public boolean containsPoint(double latitude, double longitude)
	{
		boolean isInPolygon = false;
		
		
		// Ray casting: toggle for every edge crossed by a ray from the point
		for(
			int i = 0, j = mPoints.size() - 1; 
			i < mPoints.size(); 
			j = i++
		) {
			// j starts at the last index and then trails i. Each pass therefore takes the edge
			// from the previous point to the current one, and the first pass closes the ring from
			// the last point to the first. With no points the loop never runs, and the result is
			// false.
			Coordinate pointI = mPoints.get(i);
			Coordinate pointJ = mPoints.get(j);
			
			double pointILatitude = pointI.getLatitude();
			double pointILongitude = pointI.getLongitude();
			
			double pointJLatitude = pointJ.getLatitude();
			double pointJLongitude = pointJ.getLongitude();
			
			
	        // An edge counts only if the test latitude is below one endpoint and at or above the
	        // other. Horizontal edges never qualify, and because && short-circuits, the division
	        // runs only when the two latitudes differ. The second clause computes the edge's
	        // longitude at the test latitude and counts it when that longitude is smaller than the
	        // point's. For the square (0,0),(0,10),(10,10),(10,0), the point (5,5) crosses only
	        // the edge at longitude 0, so the result is true.
	        if( 
					(((pointILatitude < latitude) && (pointJLatitude >= latitude)) || 
					((pointJLatitude < latitude) && (pointILatitude >= latitude))) && 
					(pointILongitude + (latitude - pointILatitude) / (pointJLatitude - pointILatitude) * (pointJLongitude - pointILongitude) < longitude) 
			) {
				isInPolygon = !isInPolygon;
			}				

	        
		}
		
		return isInPolygon;
	}
	


	@Override
	public boolean equals(Object obj) {
		if(this == obj)
		{
			return true;
		}
		if((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}

		final CoordinateRegionPolygon that;
		
		try
		{
			that = (CoordinateRegionPolygon)obj;
		}
		catch(ClassCastException ex)
		{
			return(false);
		}
		
		// List.equals compares the points in order with Coordinate.equals, so the same ring
		// starting at a different point is not equal.
		return(
			mPoints.equals(that.mPoints)
		);
	}

	
	@Override
	public int hashCode(){
		// List.hashCode combines each Coordinate's hash in order, which agrees with the
		// order-sensitive equals.
		return mPoints.hashCode();
	}
	
	
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		
		buf.append("Points: [");
		
		for(Coordinate coord: mPoints)
		{
			buf.append('(').append(coord.getLatitude()).append(',').append(coord.getLongitude()).append(')').append(' ');
		}
		
		buf.append(']');
		
		return buf.toString();
	}
	

    @Override
    public Iterator<Coordinate> iterator() 
    {
        return mPoints.iterator();
    }
	    
	/*****************************************************************************
	 *                  Parcelable interface implementation                      *
	 *****************************************************************************/

	@Override
	public int describeContents() 
	{
		return(0);
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The count goes first so readFromParcel knows how many latitude/longitude pairs follow.
		dest.writeInt(mPoints.size());
		
		for(Coordinate coord: mPoints)
		{
			dest.writeDouble(coord.getLatitude());
			dest.writeDouble(coord.getLongitude());
		}
	}

	public static final Parcelable.Creator<CoordinateRegionPolygon> CREATOR = new Parcelable.Creator<CoordinateRegionPolygon>() {
		public CoordinateRegionPolygon createFromParcel(Parcel in) {
			return(readFromParcel(in));
		}
	
		public CoordinateRegionPolygon[] newArray(int size) {
			return createArray(size);
		}


		public CoordinateRegionPolygon readFromParcel(Parcel in) {
			
			final CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
			
			// The size is read once, before any pairs. Within each addPoint call, left-to-right
			// argument evaluation reads the latitude before the longitude, matching the write
			// order.
			for(int i=0, size=in.readInt(); i < size; i++)
			{
				polygon.addPoint(in.readDouble(), in.readDouble());
			}
			
			return(polygon);
		}


		public CoordinateRegionPolygon[] createArray(int size) {
			return(new CoordinateRegionPolygon[size]);
		}
		
	};


	
	/**
	 * Returns true at the first polygon that contains the point and stops scanning. An empty list
	 * gives false, and a null list throws NullPointerException in the for-each.
	 */
	public static boolean isLocationInPolygonList(List<CoordinateRegionPolygon> polygons, double checkLatitude, double checkLongitude) 
	{
		boolean contains = false;
		
		for(CoordinateRegionPolygon polygon: polygons)
		{
			if(polygon.containsPoint(checkLatitude, checkLongitude))
			{
				contains = true;
				break;
			}
		}
		
		return contains;
	}


}
