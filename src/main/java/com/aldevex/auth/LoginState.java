/*
 * Holds the outcome of a login. The error, agent details and verified flag live only in this
 * object. The logged-in flag and login date are read from and written to the APP_PREFS shared
 * preferences, so they survive restarts and are shared by every LoginState instance.
 */
package com.aldevex.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.models.AgentInfo;

public class LoginState {
	private Exception error = null;
	private AgentInfo agentInfo = null;
	private boolean verified = false;

	public void setError(Exception error) {
		this.error = error;
	}
	
	public AgentInfo getAgentInfo() {
		return this.agentInfo;
	}

	public Exception getError() {
		return error;
	}

	public boolean hasError() {
		return error != null;
	}
	
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	
	public boolean isVerified() {
		return this.verified;
	}

	public void setAgentInfo(AgentInfo agent) {
		this.agentInfo = agent;
	}
	
	/**
	 * Reads the stored flag on each call and defaults to false when it was never written.
	 */
	public boolean isAgentLoggedIn() {
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		return sp.getBoolean("agentLoggedIn", false);
	}

	public void setAgentLoggedIn(boolean agentLoggedIn) {
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("agentLoggedIn", agentLoggedIn);
		// apply writes to disk asynchronously, but a later read through the same preferences sees
		// the new value at once.
		editor.apply();
	}

	public void setLoginDate(long date) {
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("dateLoggedIn", date);
		editor.apply();
	}

	public long getLoginDate() {
		SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		// When no date is stored, this returns now minus 21,600,000 ms, which is six hours ago.
		long loginDate = sp.getLong("dateLoggedIn", System.currentTimeMillis() - (6 * 60 * 60 * 1000));	// default to 6 hours ago
		return loginDate;
	}
}
