/*
 * No constructor or setter assigns status, so it stays null unless filled from outside.
 */
package com.aldevex.models;

/**
 * The backend's answer to a device registration. Filled by Gson from snake_case names; an answer
 * that fails to parse leaves the status null.
 */
public class DeviceRegistration extends BaseModel {

	private String status;

	public String getStatus() {
		return status;
	}

}
