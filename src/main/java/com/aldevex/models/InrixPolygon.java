/*
 * Holds an origin, a duration, a two-dimensional coordinate array for the drive-time polygons, and
 * an expired flag that starts false and changes only through setExpired. The array is stored and
 * returned by reference, so callers share and can modify the same array.
 */
package com.aldevex.models;

public class InrixPolygon extends BaseModel {

    private String origin;
    private int duration;
    private double[][] driveTimePolygons;
    
    private boolean expired = false;
    
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
    
    public void setExpired(boolean expired) {
    	this.expired = expired;
    }
    
    public boolean isExpired() {
    	return expired;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double[][] getDriveTimePolygons() {
        return driveTimePolygons;
    }

    public void setDriveTimePolygons(double[][] driveTimePolygons) {
        this.driveTimePolygons = driveTimePolygons;
    }
}
