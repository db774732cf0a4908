package com.aldevex.search;

import android.location.Location;

import java.util.ArrayList;

/**
 * AnnotationCluster. A group of HomeAnnotations clustered around the same
 * geoLocation. In addition, a running cache of bearing, elevation sine & distance
 * from the current device location is maintained. This cuts down
 * expensive trig & sqrt calculations.
 */
public class AnnotationCluster {

	/**
	 * Shared with the caller rather than copied; equality and hashCode depend on this list, so
	 * changing it while hashed breaks lookups.
	 */
	private ArrayList<IHomeAnnotation> annotations;
	private Coordinate coordinate;
	private double radius;
	private double slantDistance;
	private double elevationSine;
	private double bearing;

	/**
	 * Create a cluster that wraps a list of annotations, positioned at the first one's coordinate
	 */
	public AnnotationCluster(ArrayList<IHomeAnnotation> anns, double radius) {
		annotations = anns;
		coordinate = anns.get(0).getCoordinate();
		this.radius = radius;
	}

	/**
	 * Initial bearing in radians from the location to the coordinate.
	 */
	public static double computeBearing(Location location, Coordinate coordinate)
	{
		double lat1;
		double lng1;
		double lat2;
		double lng2;

		lat1 = location.getLatitude();
		lng1 = location.getLongitude();

		lat2 = coordinate.getLatitude();
		lng2 = coordinate.getLongitude();

		double deltaLng = lng2 - lng1;
		double deltaLat = lat2 - lat1;

		// Deltas and latitudes are converted to radians because the Math trig functions expect
		// radians.
		double gamma = Math.toRadians(deltaLng);
		double beta = Math.toRadians(deltaLat);
		double alpha = Math.toRadians(lat1);
		double psi = Math.toRadians(lat2);

		double x = Math.sin(gamma) * Math.cos(psi);
		double y = (Math.cos(alpha) * Math.sin(psi)) - (Math.sin(alpha) * Math.cos(psi) * Math.cos(gamma));
		// atan2(x, y) gives a result in -pi..pi measured clockwise from north, e.g. due east is
		// about pi/2.
		return Math.atan2(x, y);
	}

	/**
	 * called whenever the user location changes enough so we update the annotation cache.<br>
	 * The cache is good enough until the next time this is set.
	 *
	 * @param location - normally the current user location - or for maps just the map center is OK.
	 */
	public void updateLocation(Location location)
	{
		// With no coordinate the cached values keep their previous state, zero for a new cluster.
		if(coordinate == null)
			return;
		double dist = coordinate.distanceFromLocation(location);
		double alt2 = Math.pow(location.getAltitude() - coordinate.getAltitude(), 2.0);
		double dist2 = Math.pow(dist, 2.0);
		slantDistance = Math.sqrt(alt2 + dist2);
		// When both points coincide slantDistance is 0, so this divides 0 by 0 and produces NaN.
		elevationSine = Math.abs(location.getAltitude() - coordinate.getAltitude())/slantDistance;
		// Negative when the device is higher than the cluster, meaning the cluster lies below.
		if (location.getAltitude() > coordinate.getAltitude()) elevationSine = - elevationSine;
		bearing = computeBearing(location, coordinate);
	}

	/**
	 * get the distance from the user, as cached from updateLocation.
	 * @return the distance
	 */
	public double getSlantDistance() {
		return slantDistance;
	}

	/**
	 * get the elevation sine from current device location. As computed
	 * on updateLocation.
	 * @return the elevation sine
	 */
	public double getElevationSine() {
		return elevationSine;
	}

	/**
	 * get the bearing from the current device location. As computed
	 * on updateLocation.
	 * @return the bearing
	 */
	public double getBearing() {
		return bearing;
	}

	public ArrayList<IHomeAnnotation> getAnnotations() {
		return annotations;
	}

	public int hashCode()
	{
		return annotations.hashCode();
	}

	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;
		if(obj == null || !(obj instanceof AnnotationCluster))
			return false;
		return sameAnnotations((AnnotationCluster)obj);
	}

	public boolean sameAnnotations(AnnotationCluster anns)
	{
		if(anns == this)
			return true;
		return annotations.equals(anns.annotations);
	}

	/**
	 * Orders clusters by cached bearing, so both must have had updateLocation called with the same
	 * location.
	 */
	public int compareBearing(AnnotationCluster with)
	{
		double theirBearing = with.getBearing();
		return bearing > theirBearing ? 1 : (bearing < theirBearing ? -1 : 0);
	}
}
