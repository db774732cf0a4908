// Stand-in for the INRIX client library's com.inrix.model.InrixRoute (not served by any registry): the travel
// time of a found route, which the app's InrixRouteParser fills and InrixRouteTask reads.
package com.inrix.model;

import com.aldevex.models.BaseModel;

public class InrixRoute extends BaseModel {

	private int travelTimeMinutes;

	public int getTravelTimeMinutes() {
		return travelTimeMinutes;
	}

	public void setTravelTimeMinutes(int travelTimeMinutes) {
		this.travelTimeMinutes = travelTimeMinutes;
	}
}
