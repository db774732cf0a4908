/*
 * Signs an agent in, either by a direct SessionManager login or, when the brand config sets
 * mraSparkApiEnabled, through a WebView that drives the server's login pages. In the web path the
 * WebView first loads the logout page and then a login page. The login button fills and submits
 * that page's form by script. The WebView client checks each URL for an auth code, an error, a
 * terms page or a two-step code page, and any auth code goes to LoginTask. LoginTask also routes
 * subscription errors to trial screens, and SendLogTask gathers a text trace of the flow and posts
 * it to a log server.
 */
package com.aldevex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.config.BrandConfig;
import com.aldevex.auth.LoginState;
import com.aldevex.auth.SessionManager;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.SimpleHttpApi;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AgentLoginActivity extends BaseActivity {
	private static final String logTag = AgentLoginActivity.class.getSimpleName();
	
	/**
	 * Read from the input fields on each login click; both LoginTask and the web form script use
	 * these values.
	 */
	private String username;
	private String password;
	/**
	 * Passed to SessionManager.login; it follows the save-password checkbox when that option is
	 * shown and otherwise stays true.
	 */
	private boolean savePassword = true;
	/**
	 * Chooses the web login URL over the plain login URL after logout, and lets a URL carrying an
	 * auth code finish the login.
	 */
	private boolean useWebViewAuth = true;
	/**
	 * When true, Back also sends the user to the home screen in a fresh task.
	 */
	private boolean launchHomeOnBack = true;
	/**
	 * Set when the server redirects to its home page mid-login; the next finished ticket page then
	 * clicks login again and clears it.
	 */
	private boolean restartLogin = false;
	/**
	 * Set once the terms dialog is shown; only then does a finished callback page reset the
	 * session.
	 */
	private boolean termsShown;
	private Handler handler;
	/**
	 * Sends the failure log only if SendLogTask has not already started by the time this runs.
	 */
	private Runnable timeoutRunnable;
	private ProgressDialog progressDialog;
	/**
	 * Keeps the two-step code prompt from appearing again once a code has been sent.
	 */
	private boolean authCodeSubmitted = false;
	private WebView webView;
	/**
	 * One instance per activity, so its log can be sent at most once, because an AsyncTask can
	 * execute only once.
	 */
	private SendLogTask logTask;
	private boolean sparkApiEnabled;
	private AlertDialog termsDialog;
	private Button loginButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agent_signin);
		ImageView logo = (ImageView)findViewById(R.id.logo);
		if(logo != null) {
			// A zero id means the brand has no login logo, so the layout's own image stays.
			int logoId = BrandConfig.getInstance().getInt("mraLoginLogo");
			if(logoId != 0) {
				logo.setImageResource(logoId);
			}
		}
		final SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		
		Intent intent = getIntent();
		// The expired-trial screen is started on top, but the setup below still runs, so the login
		// screen is ready when the user returns.
		if(intent != null && intent.getBooleanExtra("expiredTrial", false)) {
			Intent expiredTrial = new Intent(this, ExpiredTrialActivity.class);
			expiredTrial.putExtra("agentEmail", prefs.getString("agentEmail", ""));
			startActivity(expiredTrial);
		}
				
		sparkApiEnabled = BrandConfig.getInstance().getBoolean("mraSparkApiEnabled");
				
		final TextView usernameView = (TextView)findViewById(R.id.username);
		final TextView passwordView = (TextView)findViewById(R.id.password);
		usernameView.setText(prefs.getString("username", ""));

		if(BrandConfig.getInstance().getBoolean("mraSavePassword")) {
			View savePasswordLayout = findViewById(R.id.save_password_layout);
			if(savePasswordLayout != null) {
				savePasswordLayout.setVisibility(View.VISIBLE);
			}
			String savedPassword = prefs.getString("savedPassword", "");
			passwordView.setText(savedPassword);
			CheckBox checkBox = (CheckBox)findViewById(R.id.save_password_checkbox);
			if(checkBox != null) {
				// The listener is attached before setChecked, so the initial setChecked call
				// reaches savePassword whenever it changes the box.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						savePassword = isChecked;
					}
				});
				// Example: a stored password "abc" ticks the box, while an empty stored password
				// leaves it unticked.
				checkBox.setChecked(!TextUtils.isEmpty(savedPassword));
			}
		}
		loginButton = (Button)findViewById(R.id.btn_login);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// Only the username is trimmed, so leading or trailing spaces in the password
				// reach the server as typed.
				username = usernameView.getText().toString().trim();
				password = passwordView.getText().toString();
				
				if(TextUtils.isEmpty(username)) {
					showErrorDialog("Please enter your username", false);
				} else if(TextUtils.isEmpty(password)) {
					showErrorDialog("Please enter your password", false);
				} else {
					// With web login the form inside the WebView is submitted; otherwise LoginTask
					// logs in directly with an empty auth code.
					if(sparkApiEnabled) {
						submitWebLogin();
					} else {
						new LoginTask().execute();
					}
				}
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btn_cancel);
		if(btnCancel != null) {
			// Agents get no cancel button and Back takes them home, while other roles can cancel
			// back to the caller.
			launchHomeOnBack = "agent".equals(prefs.getString("role", ""));
			btnCancel.setVisibility(launchHomeOnBack ? View.GONE : View.VISIBLE);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent result = getIntent();
					setResult(Activity.RESULT_CANCELED, result);
					finish();
				}
			});
		} else {
			// For layouts without a cancel button the interface version decides, and any value but
			// 2 sends Back home.
			launchHomeOnBack = BrandConfig.getInstance().getInt("mraAppInterfaceVersion") != 2;
		}
		
		if(sparkApiEnabled) {
			logTask = new SendLogTask();
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					// The status check sends the log only if the success path has not already
					// started the task.
					if(logTask.getStatus() != AsyncTask.Status.FINISHED && logTask.getStatus() != AsyncTask.Status.RUNNING) {
						logTask.appendLog("Hybrid Auth Failure. Login took more than 15 seconds to complete");
						logTask.execute("Login Auth Failure");
					}
				}
			};
			webView = (WebView)findViewById(R.id.web_login_view);
			setupWebView();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 14 comes from the expired-trial screen and always ends the session. Code 15 comes
		// from the start-trial screen, where RESULT_OK finishes this screen with OK and any other
		// result ends the session.
		switch(requestCode) {
		case 14:
			SessionManager.getInstance().logout();
			break;
		case 15:
			if(resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				SessionManager.getInstance().logout();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void dismissDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Launching home with a cleared task leaves nothing of the app behind this screen; the
		// caller still receives RESULT_CANCELED.
		if(launchHomeOnBack) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Runs SessionManager.login off the main thread and acts on the returned LoginState back on
	 * the main thread.
	 */
	private class LoginTask extends AsyncTask<String, Void, LoginState> {
		@Override
		protected LoginState doInBackground(String... params) {
			return performLogin(params);
		}
		
		@Override
		protected void onPostExecute(LoginState loginResult) {
			handleLoginResult(loginResult);
		}
		
		@Override
		public void onPreExecute() {
			// The web path has already shown its own progress dialog in submitWebLogin.
			if(!sparkApiEnabled) {
				progressDialog = ProgressDialog.show(AgentLoginActivity.this, "", getString(R.string.authenticating));
			}
		}
		
		protected LoginState performLogin(String... params) {
			// In the web path the auth code is the first argument. The direct path calls execute()
			// with no arguments, so params[0] is only read when the web path is on.
			String authCode = sparkApiEnabled ? params[0] : "";
			final SessionManager sessionManager = SessionManager.getInstance();
			return sessionManager.login(username, password, authCode, savePassword);
		}
		
		protected void handleLoginResult(LoginState loginResult) {
			dismissDialog();
			// A null state only dismisses the progress dialog, and no message is shown.
			if(loginResult != null) {
				if(!loginResult.hasError()) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					if(loginResult.getError() instanceof ExpiredSubscriptionException) {
						ExpiredSubscriptionException nSubEx = (ExpiredSubscriptionException)loginResult.getError();
						// Error code 0 offers a trial, 1 shows the expired trial and 2 shows the
						// expired subscription; any other code shows nothing. Only codes 0 and 1
						// wait for a result in onActivityResult.
						if(nSubEx.getErrorCode() == 0) {
							Intent startTrialIntent = new Intent(AgentLoginActivity.this, StartTrialActivity.class);
							startTrialIntent.putExtra("trialEmail", nSubEx.getEmailAddress());
							startActivityForResult(startTrialIntent, 15);
						} else if(nSubEx.getErrorCode() == 1) {
							Intent trialExpiredIntent = new Intent(AgentLoginActivity.this, ExpiredTrialActivity.class);
							trialExpiredIntent.putExtra("trialEmail", nSubEx.getEmailAddress());
							startActivityForResult(trialExpiredIntent, 14);
						} else if(nSubEx.getErrorCode() == 2) {
							Intent subscriptionExpiredIntent = new Intent(AgentLoginActivity.this, ExpiredSubscriptionActivity.class);
							subscriptionExpiredIntent.putExtra("trialEmail", nSubEx.getEmailAddress());
							startActivity(subscriptionExpiredIntent);
						}
					} else {
						showErrorDialog(loginResult.getError().getMessage(), false);
					}
				}
			}
		}
	}
	
	// Web view authentication methods
	private void submitWebLogin() {
		// JSONObject.quote turns each value into a quoted, escaped script string, so quotes or
		// backslashes in the username or password cannot break the script.
		String js = String.format("(function(){\n" +
			"document.getElementById(\"user\").value = %s;\n" +
			"document.getElementById(\"password\").value = %s;\n" +
			"document.getElementById(\"actual-form\").submit();\n" +
		"})();", JSONObject.quote(username), JSONObject.quote(password));
		webView.loadUrl("javascript:" + js);
		// If no auth code arrives within 15000 ms, the timeout runnable sends the failure log, but
		// the login attempt itself keeps going.
		startTimeout(15000L);
		progressDialog = ProgressDialog.show(this, "", getString(R.string.authenticating));
		progressDialog.setCancelable(true);
		// Cancelling sends the WebView back to the logout page, which in turn reloads a login page
		// for a fresh attempt.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				logTask.appendLog("Login process manually cancelled by the user");
				cancelTimeout();
				CookieManager.getInstance().removeSessionCookie();
				clearWebSession();
			}
		});
	}
	
	@SuppressLint("setJavaScriptEnabled")
	private void setupWebView() {
		// With form data saving off, the WebView does not store the credentials typed into the
		// page.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				logTask.appendLog(url);
				
				// The button stays disabled from the start of the logout page until the ticket
				// page has finished loading.
				if(url.equals("https://sparkplatform.com/openid/logout")) {
					loginButton.setEnabled(false);
					loginButton.setText("Waiting for login server...");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true; // true keeps the WebView from loading the URL itself
				UrlQuerySanitizer urlSanitizer = new UrlQuerySanitizer(url);
				// An auth code in any redirect URL ends the web part of the flow and hands the
				// code to LoginTask for the session login.
				String authCode = SparkApi.extractAuthCode(url);
				if(useWebViewAuth && authCode != null) {
					logTask.appendLog("Hybrid Auth successful. Finished using WebView auth");
					// This is the same once-only guard as in the timeout runnable, so a success
					// log already running is not executed twice.
					if(logTask.getStatus() != AsyncTask.Status.FINISHED && logTask.getStatus() != AsyncTask.Status.RUNNING) {
						logTask.execute("Login Auth Success");
					}					
					(new LoginTask()).execute(authCode);
				} else if(url.equals("http://sparkplatform.com/")) {
					// The server's plain home page restarts the flow: the session is reset and,
					// once the ticket page finishes again, login is clicked automatically.
					restartLogin = true;
					logTask.appendLog("Restarting the login process now");
					clearWebSession();
				} else if(urlSanitizer.hasParameter("error")) {
					dismissDialog();
					clearWebSession();
					showErrorDialog("Unable to login. Please check your username and password.", false);
				} else {
					// Any other URL is left for the WebView to load normally.
					result = false;
				}
				return result;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				if(url.equals("https://sparkplatform.com/openid/logout")) {
					// Each finished logout page leads straight to a login page, which is how
					// clearWebSession and the first load restart the flow.
					String loginUrl = useWebViewAuth ? SparkApi.getInstance().getWebLoginUrl()
							: SparkApi.getInstance().getLoginUrl();
					webView.loadUrl(loginUrl);
				}
				
				if(url.equals("https://sparkplatform.com/ticket")) {
					loginButton.setEnabled(true);
					loginButton.setText(getString(R.string.login));
					if(restartLogin) {
						// performClick reuses the text still in the fields, and the flag is
						// cleared so the click happens once per restart.
						loginButton.performClick();
						restartLogin = false;
					}
				}
				
				// If the callback page finishes with no parameters after the terms were shown, the
				// attempt ends and the session is reset.
				if(termsShown && url.equals("https://sparkplatform.com/oauth2/callback") && !url.contains("?openid")) {
					Log.d(logTag, "CallBack URL called but there were no parameters returned with it");
					termsDialog.dismiss();
					dismissDialog();
					clearWebSession();
				}
				
				if(url.equals("http://sparkplatform.com/openid/terms_of_use")) {
					// A view can have only one parent, so the WebView must leave its layout before
					// it becomes the dialog's content.
					ViewGroup parent = (ViewGroup)webView.getParent();
					if(parent != null) {
						parent.removeView(webView);
					}
					webView.setVisibility(View.VISIBLE);
					
					
					termsDialog = new AlertDialog.Builder(AgentLoginActivity.this)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								clearWebSession();
							}
						})
						.setTitle("Terms of Use")
						.setView(webView)
						.create();
					termsDialog.show();
					termsShown = true;
				}
				
				// On the two-step code page the timeout is stopped, because the user must type a
				// code, and the code is asked for only once.
				if(authCodeSubmitted == false && url.equals("http://sparkplatform.com/ticket/code")) {
					cancelTimeout();
					logTask.appendLog("The user has two step verification in place. Waiting for auth code");
					LayoutInflater layoutInflater = LayoutInflater.from(AgentLoginActivity.this);
					View promptView = layoutInflater.inflate(R.layout.dialog_ok_cancel, null);
					final EditText userInput = (EditText) promptView.findViewById(R.id.user_input);
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AgentLoginActivity.this);
					alertDialogBuilder.setView(promptView)
						.setCancelable(false)
						.setTitle("Authentication Code")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								authCodeSubmitted = true;
								String js = String.format("(function(){\n" +
									"document.getElementById(\"code\").value = %s;\n" +
									"document.getElementById(\"remember\").checked = \"true\";\n" +
									"document.getElementById(\"actual-form\").submit();\n" +
								"})();", JSONObject.quote(userInput.getText().toString()));
								webView.loadUrl("javascript:" + js);
								// A new 15000 ms timeout covers the submission of the code.
								startTimeout(15000L);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								clearWebSession();
								dismissDialog();
							}
						});
					
					// show it
					alertDialogBuilder.create().show();
				}
			}
		});
		// Starting at the logout page clears any earlier server session and, through
		// onPageFinished, leads on to the login page.
		webView.loadUrl("https://sparkplatform.com/openid/logout");
	}
	
	/**
	 * Wipes the WebView's history, form data, cache and SSL choices, then loads the logout page,
	 * which chains to a fresh login page.
	 */
	private void clearWebSession() {
		webView.stopLoading();
		webView.clearHistory();
		webView.clearFormData();
		webView.clearCache(true);
		webView.clearSslPreferences();
		webView.loadUrl("https://sparkplatform.com/openid/logout");
	}
	
	private void startTimeout(long delayMilli) {
		// Each call makes a new Handler on the calling thread's looper, and cancelTimeout removes
		// the runnable only from the handler made by the latest call.
		handler = new Handler();
		handler.postDelayed(timeoutRunnable, delayMilli);
	}
	
	private void cancelTimeout() {
		handler.removeCallbacks(timeoutRunnable);
	}
	
	private class SendLogTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Gains one line per appendLog call until the task runs, and the whole buffer is then sent
		 * as a single message.
		 */
		private String logBuffer = "";
		private String logUrl;
		
		public SendLogTask() {
			// The brand name is the last path segment of the log URL.
			logUrl = "https://rest.realty-app.example/info/log/" + BrandConfig.getInstance().getBrandName();
		}
		
		public void appendLog(String msg) {
			logBuffer += msg + "\n";
		}
		
		@Override
		public void onPreExecute() {
			Log.d(logTag, "Starting to send a server log...\n" + logBuffer);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return sendLog(params);
		}
		
		protected Boolean sendLog(String... params) {
			try {
				// params[0] is the category, such as "Login Auth Success", and the buffer is the
				// message; both are sent as form fields of one POST.
				BasicNameValuePair[] postParams = {new BasicNameValuePair("category", params[0]),
						new BasicNameValuePair("message", logBuffer)};
				SimpleHttpApi request = new SimpleHttpApi(new DefaultHttpClient());
				request.execute(request.createPost(logUrl, postParams));
			} catch (IOException e) {
				// A failed send is only printed, so the login flow never waits on or reacts to the
				// log.
				e.printStackTrace();
			} catch (AldeVexException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Boolean successful) {
			onLogSent(successful);
		}
		
		public void onLogSent(Boolean successful) {
			Log.d(logTag, "Finished sending a server log...");
		}
	}
}
