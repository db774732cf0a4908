/*
 * Describes a rectangular latitude/longitude region by its minimum and maximum on each axis, held
 * as primitive doubles. Center and span are derived from those four values on each call. It can be
 * built from any GeoBounds through that interface's min and max getters, and it parcels the four
 * values in constructor order. Equality uses primitive == rather than the Double.equals semantics
 * of the center-span form.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

public final class CoordinateRegionMinMax implements Parcelable, GeoBounds {


	/**
	 * Nothing checks that min does not exceed max. If they are swapped, the spans come out
	 * negative and containsPoint is false for every point on that axis.
	 */
	private double mMinLatitude;
	private double mMinLongitude;
	private double mMaxLatitude;
	private double mMaxLongitude;

	public CoordinateRegionMinMax(final double minLatitude, final double minLongitude, final double maxLatitude, final double maxLongitude) {
		this.mMinLatitude = minLatitude;
		this.mMinLongitude = minLongitude;
		this.mMaxLatitude = maxLatitude;
		this.mMaxLongitude = maxLongitude;
	}

	/**
	 * Reads the four edges from any GeoBounds. A center-span region with center 15 and span 10
	 * becomes min 10, max 20.
	 */
	public CoordinateRegionMinMax(final GeoBounds bounds) {
		this.mMinLatitude = bounds.getMinLatitude();
		this.mMinLongitude = bounds.getMinLongitude();
		this.mMaxLatitude = bounds.getMaxLatitude();
		this.mMaxLongitude = bounds.getMaxLongitude();
	}

	public double getMinLatitude() 
	{
		return mMinLatitude;
	}
	
	public void setMinLatitude(double latitude) {
		if (mMinLatitude != latitude) {
			mMinLatitude = latitude;
		}
	}

	public double getMinLongitude() {
		return mMinLongitude;
	}
	
	public void setMinLongitude(double longitude) {
		if (mMinLongitude != longitude) {
			mMinLongitude = longitude;
		}
	}

	public double getMaxLatitude() {
		return mMaxLatitude;
	}

	
	public void setMaxLatitude(double latitude) {
		if (mMaxLatitude != latitude) {
			mMaxLatitude = latitude;
		}
	}
	public double getMaxLongitude() {
		return mMaxLongitude;
	}

	public void setMaxLongitude(double longitude){
		if(this.mMaxLongitude != longitude)
		{
			this.mMaxLongitude = longitude;
		}
	}

	/**
	 * Midpoint of the stored edges: min 10 and max 20 give 15.
	 */
	public double getCenterLatitude(){
		return((mMinLatitude + mMaxLatitude)/2.0);
	}

	public double getCenterLongitude(){
		return((mMinLongitude + mMaxLongitude)/2.0);
	}

	/**
	 * Full span as max minus min; it is negative when max is below min.
	 */
	public double getLatitudeDelta() 
	{
		return(this.mMaxLatitude - this.mMinLatitude);
	}
	
	public double getLongitudeDelta()
	{
		return(this.mMaxLongitude - this.mMinLongitude);
	}

	
	/**
	 * Inclusive on all four edges. A NaN argument fails every comparison and gives false.
	 */
	public boolean containsPoint(final double latitude, final double longitude)
	{
		return((latitude >= getMinLatitude()) && (latitude <= getMaxLatitude()) && 
			(longitude >= getMinLongitude()) && (longitude <= getMaxLongitude()));
	}
	
	/**
	 * Compares primitives with ==, so NaN fields are never equal and 0.0 equals -0.0. hashCode
	 * treats 0.0 and -0.0 alike, so equal instances hash the same in hash-based collections.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}
		
		final CoordinateRegionMinMax that = (CoordinateRegionMinMax)obj;
		
		return (
				(mMaxLatitude == that.mMaxLatitude) && 
				(mMaxLongitude == that.mMaxLongitude) && 
				(mMinLatitude == that.mMinLatitude) && 
				(mMinLongitude == that.mMinLongitude)
			);
	}
	


	@Override
	public int hashCode()
	{
		int result = hashOf(mMinLatitude);
		result = 31 * result + hashOf(mMinLongitude);
		result = 31 * result + hashOf(mMaxLatitude);
		result = 31 * result + hashOf(mMaxLongitude);
		return result;
	}

	/**
	 * Adding 0.0 turns -0.0 into 0.0, so both zeros produce the same bits, matching equals, where
	 * 0.0 == -0.0. XOR of the high and low 32 bits then folds the long into an int.
	 */
	private static int hashOf(final double value)
	{
		final long bits = Double.doubleToLongBits(value + 0.0);
		return (int)(bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		// Prints min latitude, min longitude, max latitude, max longitude: the same order the
		// four-value constructor takes.
		return "" + mMinLatitude + ", " + mMinLongitude + ", " + mMaxLatitude + ", " + mMaxLongitude;
	}

	/*****************************************************************************
	 *                  Parcelable interface implementation                      *
	 *****************************************************************************/

	@Override
	public int describeContents() 
	{
		// Returns 0 because the parcel holds only doubles and no file descriptors.
		return(0);
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Written in constructor parameter order, so readFromParcel can pass the four reads
		// straight to that constructor.
		dest.writeDouble(mMinLatitude);
		dest.writeDouble(mMinLongitude);
		dest.writeDouble(mMaxLatitude);
		dest.writeDouble(mMaxLongitude);
	}

	/**
	 * Android looks up this public static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CoordinateRegionMinMax> CREATOR = new Parcelable.Creator<CoordinateRegionMinMax>() {
		public CoordinateRegionMinMax createFromParcel(Parcel in) {
			return(readFromParcel(in));
		}
	
		
		public CoordinateRegionMinMax[] newArray(int size) {
			return createArray(size);
		}


		public CoordinateRegionMinMax readFromParcel(Parcel in) 
		{
			// Arguments are evaluated left to right, so each read fills the parameter matching the
			// write order.
			return(
					new CoordinateRegionMinMax(
					in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()
				)
			);
		}


		public CoordinateRegionMinMax[] createArray(int size) {
			return(new CoordinateRegionMinMax[size]);
		}
		
	};

}
