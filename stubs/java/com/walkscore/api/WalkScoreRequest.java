// Stand-in for the Walk Score client library's com.walkscore.api.WalkScoreRequest (not served by any
// registry): the parameters of a travel-time polygon or route query, which the app's WalkScoreUrls fills and reads.
package com.walkscore.api;

import com.aldevex.constants.CommuteType;

public class WalkScoreRequest {

	private String origin;
	private String destination;
	private CommuteType mode;
	private int travelTime;
	private int precision;
	private boolean congestion;

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public CommuteType getMode() {
		return mode;
	}

	public void setMode(CommuteType mode) {
		this.mode = mode;
	}

	public int getTravelTime() {
		return travelTime;
	}

	public void setTravelTime(int travelTime) {
		this.travelTime = travelTime;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public boolean isCongestion() {
		return congestion;
	}

	public void setCongestion(boolean congestion) {
		this.congestion = congestion;
	}
}
