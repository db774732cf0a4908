/*
 * Holds a mutable, serializable latitude/longitude pair in degrees and computes great-circle
 * distance in meters to another Coordinate or an Android Location. Both distance overloads use the
 * same spherical formula, and altitude is always reported as zero. Equality and hashing follow
 * Double.equals and Double.hashCode on the two boxed fields.
 */
package com.aldevex.search;

import android.location.Location;

import java.io.Serializable;

public class Coordinate implements Serializable {

	/**
	 * Boxed, so equals and hashCode follow Double.equals: NaN equals NaN, and 0.0 differs from
	 * -0.0.
	 */
	private Double mLatitude;
	private Double mLongitude;

	public Coordinate(double latitude, double longitude) {
		mLatitude = new Double(latitude);
		mLongitude = new Double(longitude);
	}

	public double getLatitude() {
		return mLatitude;
	}

	/**
	 * Microdegrees; the int cast truncates toward zero, so 40.5 gives 40500000 and -0.0000015
	 * gives -1.
	 */
	public int getLatitudeE6() {
		return (int) (mLatitude * 1E6);
	}

	public void setLatitude(double latitude) {
		// Unboxes the field for a numeric comparison, so a new Double is made only when the value
		// changes. NaN never compares equal, so passing NaN always replaces the field.
		if (mLatitude != latitude) {
			mLatitude = new Double(latitude);
		}
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getLongitudeE6() {
		return (int) (mLongitude * 1E6);
	}

	public void setLongitude(double longitude) {
		if (mLongitude != longitude) {
			mLongitude = new Double(longitude);
		}
	}

	public double getAltitude() {
		// No altitude is stored, so this is always 0.0.
		return(0.0);
	}

	/**
	 * Spherical law of cosines. Rounding can push the cosine slightly above 1 for nearly equal
	 * points, so it is capped at 1 before acos. Arc degrees times 69.09 miles per degree times 1609.344
	 * gives meters, so 1 degree is about 111,190 m.
	 */
	public double distanceFromLocation(Coordinate coord) {
		double theta = mLongitude - coord.getLongitude();
		double dist = Math.sin(Math.toRadians(mLatitude))
				* Math.sin(Math.toRadians(coord.getLatitude()))
				+ Math.cos(Math.toRadians(mLatitude))
				* Math.cos(Math.toRadians(coord.getLatitude()))
				* Math.cos(Math.toRadians(theta));

		dist = Math.acos(Math.min(1.0, dist));
		dist = Math.toDegrees(dist);
		// degrees to miles
		dist = dist * 69.09;

		// convert miles to meters
		return (dist * 1609.344);
	}

	/**
	 * Same computation as the Coordinate overload, reading latitude and longitude from the
	 * Location; any altitude the Location holds is ignored.
	 */
	public double distanceFromLocation(Location coord) {
		double theta = mLongitude - coord.getLongitude();
		double dist = Math.sin(Math.toRadians(mLatitude))
				* Math.sin(Math.toRadians(coord.getLatitude()))
				+ Math.cos(Math.toRadians(mLatitude))
				* Math.cos(Math.toRadians(coord.getLatitude()))
				* Math.cos(Math.toRadians(theta));

		dist = Math.acos(Math.min(1.0, dist));
		dist = Math.toDegrees(dist);
		// degrees to miles
		dist = dist * 69.09;

		// convert miles to meters
		return (dist * 1609.344);
	}

	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		// The getClass test rejects subclasses, keeping equals symmetric between a Coordinate and
		// any subclass.
		if((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}
		
		Coordinate that = (Coordinate)obj;
		
		return (
			((mLatitude != null ? mLatitude.equals(that.mLatitude) : that.mLatitude == null) && 
			(mLongitude != null ? mLongitude.equals(that.mLongitude) : that.mLongitude == null))
		);
	}
	
	
	@Override
	public int hashCode()
	{
		int result = (mLatitude != null ? mLatitude.hashCode() : 0);
		
		// Combines the two hashes with the multiplier 31, so swapping latitude and longitude
		// usually changes the hash.
		result = 31 * result + (mLongitude != null ? mLongitude.hashCode() : 0);
		
		return result;
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("(").append(mLatitude).append(",").append(mLongitude).append(")");
		
		return buf.toString();
	}
}
