// Stand-in for the INRIX client library's com.inrix.model.InrixRequest (not served by any registry): the
// parameters of a drive-time polygon or route query, which the app's CommuteUrls fills and reads.
package com.inrix.model;

public class InrixRequest {

	private String origin;
	private String destination;
	private int duration;
	private String arrivalTime;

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

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getArrivalTime() {
		return arrivalTime;
	}

	public void setArrivalTime(String arrivalTime) {
		this.arrivalTime = arrivalTime;
	}
}
