/*
 * Logs an agent in against whichever backend the brand configuration selects, and records the
 * outcome on the session's shared LoginState. authenticate picks one login call and turns its
 * AgentInfo into login state through handleAgentInfo. It then runs checkSubscription, which may
 * override that state with subscription or trial errors. Both later steps write to the loginResult
 * field, which authenticate takes from SessionManager, so that field must be set before they run.
 * Failures are stored as the state's error rather than thrown, and the password field carries the
 * submitted password from authenticate to checkSubscription.
 */
package com.aldevex.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldevex.BaseApplication;
import com.aldevex.apis.fusion.FusionApi;
import com.aldevex.apis.matrix.MatrixHttpApi;
import com.aldevex.apis.matrix.MatrixNeedsSubscriptionException;
import com.aldevex.apis.mra.MraHttpApi;
import com.aldevex.apis.mra.parsers.AgentInfoParser;
import com.aldevex.apis.spark.SecurePreferences;
import com.aldevex.apis.spark.SparkAPIClientException;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.apis.spark.SparkAuthTokens;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpApi;
import com.aldevex.http.RestClient;
import com.aldevex.http.SimpleHttpApi;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.AgentSubscription;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AuthApi {
	private static final String TAG = AuthApi.class.getSimpleName();
	/**
	 * Built in the constructor on an SSL client and used only by the verify-login fallback in
	 * authenticate.
	 */
	protected RestClient httpClient;
	protected BrandConfig config;
	protected LoginState loginResult;
	/**
	 * Holds the last password passed to authenticate so checkSubscription can reuse it; it stays
	 * null until authenticate runs.
	 */
	private String password;

	public AuthApi() {
		this(null);
	}
	
	/**
	 * A null config falls back to the BrandConfig singleton, so config is never null after
	 * construction.
	 */
	public AuthApi(BrandConfig config) {
		this.config = config;
		if (this.config == null) {
			this.config = BrandConfig.getInstance();
		}
		this.httpClient = new SimpleHttpApi(BaseHttpApi.createSslClient(true, false));
	}
	
	public LoginState authenticate(String openIdValue, String authValue, String openIdIdentifier) {
		// Reuses the session's shared LoginState instead of making a new one, so values from an
		// earlier login stay in it until they are overwritten below.
		loginResult = SessionManager.getInstance().getLoginResult();
		password = authValue;
		try {
			AgentInfo agent = null;
			// Backends are tried in a fixed order: Matrix root, Fusion root, Spark flag, MRA flag,
			// and the verify-login POST only when none of these is set. The first match wins even
			// if later ones are also configured.
			if (config.getString("mraMatrixApiRoot") != null) {
				// use Matrix API
				agent = new MatrixHttpApi().login(openIdValue, authValue);
			} else if (config.getString("mraFusionApiRoot") != null) {
				// use Fusion API
				FusionApi fusion = new FusionApi();
				boolean forceSessionOut = config.getBoolean("mraFusionApiForceSessionOut");
				agent = fusion.login(openIdValue, authValue, openIdIdentifier, forceSessionOut);
			} else if (config.getBoolean("mraSparkApiEnabled")) {
				// use Spark API
				agent = fetchSparkAgent(openIdIdentifier);
			} else if (config.getBoolean("mraApiEnabled")) {
				// use MRA API
				agent = MraHttpApi.getInstance().loginAgent(openIdValue, authValue);
			} else {
				// post the credentials to the verify-login URL
				NameValuePair[] params = new NameValuePair[2];
				// Username and password go as form fields to the configured verify-login URL, and
				// AgentInfoParser turns the response into an AgentInfo.
				params[0] = new BasicNameValuePair("username", openIdValue);
				params[1] = new BasicNameValuePair("password", authValue);
				HttpPost post = httpClient.createPost(config.getString("mraVerifyLoginUrl"), params);
				agent = httpClient.execute(post, new AgentInfoParser());
			}
			// Order matters: handleAgentInfo sets the logged-in state first, and checkSubscription
			// acts only on agents it then sees as logged in.
			handleAgentInfo(agent, openIdValue);
			checkSubscription(agent);
			// Reached only when no earlier step threw; it flushes the WebView cookie store after
			// the login requests.
			CookieSyncManager.getInstance().sync();
		} catch (Exception ex) {
			Exception e = ex;
			// Only an AldeVexException whose message contains the 401 text is replaced with a
			// readable message; every other exception is stored unchanged.
			if ((ex instanceof AldeVexException) && (ex.getMessage().contains("401 Authorization Required"))) {
				e = new AldeVexException("Invalid UserID and/or Password");
			}
			// Errors are recorded rather than thrown, so callers must check hasError on the
			// returned state.
			loginResult.setError(e);
		}
		return loginResult;
	}

	/**
	 * Turns a backend's AgentInfo into login state by one of three rules: a Matrix subscription
	 * check when its URL is configured, rejection when the status is not success and the agent ID
	 * is 0, and acceptance otherwise. For example, status failed with ID 42 is still accepted,
	 * while status denied with ID 0 and an empty error message yields a RuntimeException reading
	 * denied.
	 */
	public void handleAgentInfo(AgentInfo agent, String openIdValue) {
	    if (BrandConfig.getInstance().getString("mraMatrixApiSubscriptionUrl") != null) {
    		MatrixHttpApi api = new MatrixHttpApi();
    		String isAPayingMember = api.getSubscriptionStatus(openIdValue);
    		// Any response containing true counts as paid. Only this branch sets verified, which
    		// SessionManager.login requires when the Matrix subscription URL is set.
    		if (isAPayingMember.contains("true")) {
    			// it is a paying member be able to access according to trial or nontrial
    			loginResult.setAgentInfo(agent);
    			loginResult.setAgentLoggedIn(true);
    			loginResult.setLoginDate(System.currentTimeMillis());
    			loginResult.setVerified(true);
    			loginResult.setError(null);
    		} else {
    			// not a paying member
    			loginResult.setAgentLoggedIn(false);
    			loginResult.setVerified(false);
    			loginResult.setError(new MatrixNeedsSubscriptionException(""));
    		}
    	} else if (!agent.getStatus().equals("success") && agent.getAgentID().equals("0")) {
			loginResult.setAgentLoggedIn(false);
			String errorMsg = agent.getErrorMessage();
			// A null or empty error message falls back to the status text, so the error carries
			// the status instead.
			if ( (errorMsg == null) || (errorMsg.length() == 0) ) errorMsg = agent.getStatus(); 
			loginResult.setError(new RuntimeException(errorMsg));
		} else {
			loginResult.setAgentInfo(agent);
			loginResult.setAgentLoggedIn(true);
			loginResult.setLoginDate(System.currentTimeMillis());
			loginResult.setError(null);
		}
	}
	
	//////////// EXPIRED SUBSCRIPTION STUFF /////////////////////////////
		public void checkSubscription(AgentInfo agentInfo) {
		/*
		 * If we've configured the brand builder to require agents to
		 * have a subscription, go make a check to the subscription
		 */
		if(BrandConfig.getInstance().getBoolean("mraRequireAgentSubscription")) {
			/* 
			 * first make sure object is initiated.
			 */
			if(loginResult == null) loginResult = SessionManager.getInstance().getLoginResult();
			/* 
			 * now, if they've loggedin, go check it out
			 */
			if(loginResult.isAgentLoggedIn()) {
				// Runs only when the brand requires subscriptions and the persisted logged-in flag
				// is set. Paying members with a subscription stay in. Paying members without one,
				// and agents whose trial has expired, get an ExpiredSubscriptionException and are
				// logged out. Non-paying agents with an active trial stay in with the trial flag
				// set.
				try {
					/*
					 * grab password
					 */
					SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
					// Prefers the password from this login. Otherwise it uses the saved one, or an
					// empty string when none was saved, for example after logout removed it.
					String pass = (password != null) ? password : prefs.getString("password", "");
					/*
					 * use pass to get subscription
					 */
					AgentSubscription subscription = MraHttpApi.getInstance().getAgentSubscription(agentInfo.getAgentID(), pass);
					/*
					 * debugging
					 */
					Log.d(TAG, "Subscription Info:\n" + subscription.toString());
					/*
					 * now use those values to determine their status and throw exception if warranted
					 */
					if(subscription.isAPayingMember()) {
						if(subscription.hasSubscription()) {
							// if they've logged in and still have a subscription, remove messages and flags
							loginResult.setAgentLoggedIn(true);
							AgentSubscription.setTrialStatus(false);
						}
						else {
								// if their subscription has expired make a note of it
								loginResult.setError(
									new ExpiredSubscriptionException("Subscription has expired!", 
										ExpiredSubscriptionException.SUBSCRIPTION_EXPIRED, 
										agentInfo.getEmailAddress())
								);
								/*
								 * log-out the user
								 */
								loginResult.setAgentLoggedIn(false);
						}
					} else {
						// With no trial, the NO_TRIAL error is recorded but the logged-in flag is
						// not changed here.
						if(!subscription.hasTrial()) {
							loginResult.setError(new ExpiredSubscriptionException(
									"No trial started!", 
									ExpiredSubscriptionException.NO_TRIAL, 
									agentInfo.getEmailAddress())
							);
						} else if(subscription.hasTrialExpired()) {
							loginResult.setError(new ExpiredSubscriptionException(
									"Trial period has expired!", 
									ExpiredSubscriptionException.TRIAL_EXPIRED, 
									agentInfo.getEmailAddress())
							);
							/*
							 * log-out the user
							 */
							loginResult.setAgentLoggedIn(false);
							AgentSubscription.setTrialStatus(false);
						} else if(!subscription.hasTrialExpired()) {
							/*
							 * set trial flag
							 */
							loginResult.setAgentLoggedIn(true);
							AgentSubscription.setTrialStatus(true);
						} else {
							loginResult.setAgentLoggedIn(true);
							AgentSubscription.setTrialStatus(false);
						}
					}
					// Runs after every branch, so the trial email is updated whatever the outcome.
					AgentSubscription.setTrialEmail(subscription.getEmailAddress());
				} catch (Exception ex) {
					// Failures here are only logged, leaving the state that handleAgentInfo set;
					// the caller does not see them.
					Log.e(TAG, "Error verifying account subscription", ex);
				}
			}
		}
	}
		
		/**
		 * Exchanges the Spark code for access and refresh tokens and stores them in
		 * SecurePreferences. It then builds an AgentInfo from the ID, primary email and name in
		 * the /my/account response.
		 */
		private AgentInfo fetchSparkAgent(String code) throws AldeVexException {
			// Retrieve access tokens from Spark and store them
			AgentInfo info = new AgentInfo();
			try {
				SparkAuthTokens tokens = SparkApi.getInstance().getAuthTokens(code);
				SecurePreferences prefs = new SecurePreferences(BaseApplication.getInstance().getBaseContext(), "com.sparkplatform.Preferences", SparkApi.getKey().getSecret(), false);
	            prefs.put("auth.accessToken", tokens.getAccessToken());
	            prefs.put("auth.refreshToken", tokens.getRefreshToken());
	            
	            // Get user ID, full name, and email address
	            JsonNode result = SparkApi.getInstance().request("/my/account", null).getJson();
	            String userId = result.get("Id").asText();
	            JsonNode emails = result.get("Emails");
	            String primaryEmail = "";
	            // If several emails have a Primary field the last one wins; with none, the address
	            // stays empty.
	            for (int i=0; i<emails.size(); i++) {
	            	JsonNode email = emails.get(i);
	            	if (email.has("Primary")) {
	            		primaryEmail = email.path("Address").asText();
	            	}
	            }
	            String name = result.get("Name").asText();
	            // Splits at the first space only, so Ana Maria Lopez becomes first name Ana and
	            // last name Maria Lopez; a single word leaves the last name empty.
	            String[] pieces = name.split(" ", 2);
	            String firstName = pieces[0];
	            String lastName = (pieces.length > 1) ? pieces[1] : "";
	            info.setAgentID(userId);
	            info.setFirstName(firstName);
	            info.setLastName(lastName);
	            info.setEmailAddress(primaryEmail);
			} catch (SparkAPIClientException ex) {
				Log.e(TAG, "SparkApiClientException", ex);
				throw new AldeVexException(ex.getMessage());
			}
			return info;
		}
	
	//////////////////////////////////////////////////////////////////////////
}
