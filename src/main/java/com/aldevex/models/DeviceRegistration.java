package com.aldevex.models;

/**
 * The backend's answer to a device registration. Filled by Gson from snake_case names, so
 * user_id lands in userId; an answer that fails to parse leaves both fields null.
 */
public class DeviceRegistration extends BaseModel {

	private String status;
	private String userId;

	public String getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

}
