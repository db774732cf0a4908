/*
 * Owns the app-wide login session as a lazily created singleton holding the BrandConfig, the
 * shared LoginState and an AuthApi. login delegates to AuthApi.authenticate, then either saves the
 * agent's details into APP_PREFS or clears them, and forces the persisted logged-in flag to match.
 * logout resets the HTTP context and drops the role and saved password. Both login and logout call
 * checkSearchContextChanged after changing the session.
 */
package com.aldevex.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.HttpContextManager;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.StringPair;
import com.aldevex.search.GeocodeCache;

public class SessionManager {
	private static final String TAG = SessionManager.class.getSimpleName();
	private static SessionManager instance = null;
	protected BrandConfig config = null;
	protected LoginState loginResult = null;
	protected AuthApi authApi;

	/**
	 * Not synchronized; the first caller creates the instance.
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}
	
	protected SessionManager() {
		config = BrandConfig.getInstance();
		loginResult = new LoginState();
		try {
			// Loads security.AuthenticationHttpApi through the application when present. Any
			// failure, including a class that is not an AuthApi, falls back to a plain AuthApi.
			Class<?> c = BaseApplication.getInstance().findClass("security.AuthenticationHttpApi");
			authApi = (AuthApi) c.newInstance();
		} catch (Exception ex) {
			authApi = new AuthApi(config);
		}
	}
	
	public LoginState getLoginResult() {
		return loginResult;
	}
	
	public LoginState login(String openIdValue, String authValue, String openIdIdentifier, boolean saveSession) {
		loginResult = authApi.authenticate(openIdValue, authValue, openIdIdentifier);
		// A login is kept only when the persisted flag is set and, if a Matrix subscription URL is
		// configured, the state was also verified.
		if (loginResult.isAgentLoggedIn() && ((config.getString("mraMatrixApiSubscriptionUrl") == null) || (loginResult.isVerified()))) {
			// good login, save the session
			AgentInfo agentInfo = loginResult.getAgentInfo();
			if (agentInfo != null) {
				String userName = agentInfo.getUsername();
				String fullName = agentInfo.getFirstName() + " " + agentInfo.getLastName();
				// With saveSession false an empty password is stored, which overwrites any earlier
				// one.
				String password = saveSession ? authValue : "";
				// Uses the login ID when the agent has no username. The MLS ID is the first value
				// of the first MLS pair, or an empty string when there are none.
				saveSession(TextUtils.isEmpty(userName) ? openIdValue : userName, password, agentInfo.getAgentID(),
							agentInfo.getCSSUser(), agentInfo.getEmailAddress(), fullName,
							(agentInfo.getMlsIds().size() > 0) ? agentInfo.getMlsIds().get(0).getFirst() : "",
							loginResult.isAgentLoggedIn());
				loginResult.setAgentLoggedIn(true);
				BaseApplication.getInstance().checkSearchContextChanged();

			} else {
				// A success without AgentInfo is treated as a failure, and the stored session is
				// cleared.
				clearSession(openIdValue);
				loginResult.setAgentLoggedIn(false);
			}
		} else {
			clearSession(openIdValue);
			loginResult.setAgentLoggedIn(false);
		}
		
		return loginResult;
	}
	
	public void logout() {
		HttpContextManager.getInstance().reset();
		loginResult.setAgentLoggedIn(false);
		SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("role", "");
		editor.remove("password");
		editor.apply();
		BaseApplication.getInstance().checkSearchContextChanged();
	}

	private void clearSession(String openIdValue) {
		// Clearing writes empty values and agent ID 0 rather than removing keys; with isAgent
		// false the role key is left untouched.
		saveSession(openIdValue, "", "0", "", "", "", "", false);
	}
	
	private void saveSession(String openIdValue, String authValue, String agentId, String cssUserId,
							 String email, String fullName, String mlsId, boolean isAgent) {
		SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// When the stored agent ID differs from the new one, compared ignoring case, the property
		// detail cache is cleared first.
		if (!prefs.getString("mraAgentId", "").equalsIgnoreCase(agentId)) {
			GeocodeCache gc = BaseApplication.getInstance().getPropertyDatabase();
			if (gc != null) gc.clearDetailCache();
		}
		editor.putString("CSSUser", cssUserId);
		editor.putString("username", openIdValue);
		editor.putString("email", email);
		editor.putString("fullname", fullName);
		editor.putString("mraAgentId", agentId);
		editor.putString("password", authValue);
		editor.putString("currentMlsId", mlsId);
		if (isAgent) {
			editor.putString("role", "agent");
			// matrixId is stored only when a Matrix salt is configured and the agent ID parses as
			// an int; a non-numeric ID leaves any earlier matrixId in place.
			if (config.getString("mraMatrixApiSalt") != null) {
				try {
					int matrixId = Integer.parseInt(agentId);
					editor.putInt("matrixId", matrixId);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		}
		editor.apply();
	}
}
