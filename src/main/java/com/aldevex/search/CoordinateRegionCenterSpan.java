/*
 * Describes a rectangular latitude/longitude region by its center point and its full span on each
 * axis. The edges are derived as center minus or plus half the span. Through GeoBounds it can be
 * built from any other region type, and through Parcelable it travels in Android Parcels as four
 * doubles in a fixed order. Equality and hashing use the boxed Double semantics of all four
 * fields.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

public final class CoordinateRegionCenterSpan implements Parcelable, GeoBounds {

	/**
	 * Both constructors set all four fields from primitives, so they are never null; equals and
	 * hashCode call methods on them directly.
	 */
	private Double mCenterLatitude;
	private Double mCenterLongitude;
	private Double mLatitudeDelta;
	private Double mLongitudeDelta;

	public CoordinateRegionCenterSpan(final double centerLatitude, final double centerLongitude, final double latitudeDelta,
			final double longitudeDelta) {
		this.mCenterLatitude = centerLatitude;
		this.mCenterLongitude = centerLongitude;
		this.mLatitudeDelta = latitudeDelta;
		this.mLongitudeDelta = longitudeDelta;
	}

	/**
	 * Copies center and span from any GeoBounds. A min/max box spanning latitudes 10 to 20 becomes
	 * center 15, span 10.
	 */
	public CoordinateRegionCenterSpan(final GeoBounds bounds) {
		this.mCenterLatitude = bounds.getCenterLatitude();
		this.mCenterLongitude = bounds.getCenterLongitude();
		this.mLatitudeDelta = bounds.getLatitudeDelta();
		this.mLongitudeDelta = bounds.getLongitudeDelta();
	}
	
	public double getCenterLatitude() 
	{
		return mCenterLatitude;
	}
	
	public void setCenterLatitude(double latitude) {
		if (mCenterLatitude != latitude) {
			mCenterLatitude = latitude;
		}
	}

	public double getCenterLongitude() {
		return mCenterLongitude;
	}
	
	public void setCenterLongitude(double longitude) {
		if (mCenterLongitude != longitude) {
			mCenterLongitude = longitude;
		}
	}

	public double getLatitudeDelta() {
		return mLatitudeDelta;
	}

	
	/**
	 * The argument is the new full latitude span. The center stays fixed, so both edges move by
	 * half of any change.
	 */
	public void setLatitudeDelta(double latitude) {
		if (mLatitudeDelta != latitude) {
			mLatitudeDelta = latitude;
		}
	}
	public double getLongitudeDelta() {
		return mLongitudeDelta;
	}

	public void setLongitudeDelta(double longitude){
		if(this.mLongitudeDelta != longitude)
		{
			this.mLongitudeDelta = longitude;
		}
	}
	
	/**
	 * The span is the full width, so each edge lies half of it from the center: center 40 with
	 * span 2 gives 39 to 41. The edges are recomputed on every call, so setter changes show at
	 * once.
	 */
	public double getMinLatitude() 
	{
		return(this.mCenterLatitude - (this.mLatitudeDelta / 2.0));
	}
	
	public double getMinLongitude()
	{
		return(this.mCenterLongitude - (this.mLongitudeDelta / 2.0));
	}
	
	public double getMaxLatitude() {
		return(this.mCenterLatitude + (this.mLatitudeDelta / 2.0));
	}

	public double getMaxLongitude() {
		return(this.mCenterLongitude + (this.mLongitudeDelta / 2.0));
	}
	
	/**
	 * Inclusive on every edge and compared as plain numbers against the derived edges. A NaN
	 * argument makes every comparison false, so it returns false.
	 */
	public boolean containsPoint(final double latitude, final double longitude)
	{
		return((latitude >= getMinLatitude()) && (latitude <= getMaxLatitude()) && 
				(longitude >= getMinLongitude()) && (longitude <= getMaxLongitude()));
	}
	
	public String toString() {
		return "Center = " + mCenterLatitude + ", " + mCenterLongitude + " span=" + mLatitudeDelta + ", " + mLongitudeDelta;
	}
	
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
		
		final CoordinateRegionCenterSpan that = (CoordinateRegionCenterSpan)obj;
		
		// Uses Double.equals, so NaN fields match each other and 0.0 differs from -0.0. This
		// agrees with hashCode, which uses Double.hashCode on the same fields.
		return (
			(mCenterLatitude.equals(that.mCenterLatitude)) && 
			(mCenterLongitude.equals(that.mCenterLongitude)) && 
			(mLatitudeDelta.equals(that.mLatitudeDelta)) && 
			(mLongitudeDelta.equals(that.mLongitudeDelta))
		);
	}
	
	@Override
	public int hashCode()
	{
		// Folds the four field hashes with the multiplier 31, in the same field order equals
		// compares them.
		int result = mCenterLatitude.hashCode();
		
		result = 31 * result + mCenterLongitude.hashCode();
		result = 31 * result + mLatitudeDelta.hashCode();
		result = 31 * result + mLongitudeDelta.hashCode();
		
		return result;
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
		// Writes center latitude, center longitude, latitude span, then longitude span.
		// readFromParcel reads them back in this order, so both must change together.
		dest.writeDouble(mCenterLatitude);
		dest.writeDouble(mCenterLongitude);
		dest.writeDouble(mLatitudeDelta);
		dest.writeDouble(mLongitudeDelta);
	}

	/**
	 * Android looks up this public static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CoordinateRegionCenterSpan> CREATOR = new Parcelable.Creator<CoordinateRegionCenterSpan>() {
		public CoordinateRegionCenterSpan createFromParcel(Parcel in) {
			return(readFromParcel(in));
		}
	
		
		public CoordinateRegionCenterSpan[] newArray(int size) {
			return createArray(size);
		}


		public CoordinateRegionCenterSpan readFromParcel(Parcel in) 
		{
			// Java evaluates arguments left to right, so the four reads land in the constructor
			// parameters in the order they were written.
			return(
				new CoordinateRegionCenterSpan(
					in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()
				)
			);
		}


		public CoordinateRegionCenterSpan[] createArray(int size) {
			return(new CoordinateRegionCenterSpan[size]);
		}
		
	};


}
