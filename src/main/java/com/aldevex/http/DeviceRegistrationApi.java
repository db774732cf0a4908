/*
 * Reads the device, user and agent ids from the given preferences on the calling thread, then
 * posts them from an AsyncTask so the caller never waits for the network.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.parsers.DeviceRegistrationParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers this install with the backend: POST form device_id, user_id, agent_id (from the app
 * preferences) and platform=android to the deviceRegistration service; the answer is read with
 * DeviceRegistrationParser.
 */
public class DeviceRegistrationApi {

	private static final String TAG = DeviceRegistrationApi.class.getSimpleName();

	private final SharedPreferences prefs;

	public DeviceRegistrationApi(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Sends the registration on a background thread; a failure is only logged.
	 */
	public void registerDeviceAsync() {
		// Values are captured before the task starts, so later preference changes do not affect
		// this request. A missing key is sent as an empty string.
		final NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("device_id", prefs.getString("deviceId", "")),
				new BasicNameValuePair("user_id", prefs.getString("userId", "")),
				new BasicNameValuePair("agent_id", prefs.getString("agentId", "")),
				new BasicNameValuePair("platform", "android"),
		};
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
				try {
					api.execute(api.createPost(PropertySearchWebService.serviceUrl("deviceRegistration"), params), new DeviceRegistrationParser());
				} catch (Exception e) {
					Log.e(TAG, "Device registration failed", e);
				}
				return null;
			}
		}.execute();
	}
}
