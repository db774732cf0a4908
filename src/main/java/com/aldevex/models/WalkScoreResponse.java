/*
 * geometry has only a getter, while travelTime has a setter and reads 0 if never set. coordinates
 * is indexed as [polygon][ring][point][0 = longitude, 1 = latitude], and the getter returns the
 * stored array itself.
 */
package com.aldevex.models;

/**
 * The "response" part of a WalkScore answer: the travel-time polygon geometry read by Gson, or the
 * travel time in minutes set by WalkScoreTravelTimeParser.
 */
public class WalkScoreResponse {
  private Geometry geometry;
  private int travelTime;

  public Geometry getGeometry() {
    return geometry;
  }

  public int getTravelTime() {
    return travelTime;
  }

  public void setTravelTime(int travelTime) {
    this.travelTime = travelTime;
  }

  /**
   * GeoJSON MultiPolygon: polygons, then rings, then [longitude, latitude] pairs.
   */
  public static class Geometry {
    private double[][][][] coordinates;

    public double[][][][] getCoordinates() {
      return coordinates;
    }
  }
}
