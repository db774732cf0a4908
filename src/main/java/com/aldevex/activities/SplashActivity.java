/*
 * Shows the splash screen, prepares startup data on a background task and then hands off to the
 * first real screen. onCreate records device info in the private APP_PREFS preferences, applies
 * brand or agent styling and starts an AsyncTask. That task checks the network, opens the property
 * database, logs the saved user in, syncs the branded agent, checks MLS data, refreshes the Matrix
 * session and fetches an optional server message. Its result picks an error dialog, the message
 * dialog or showLocationSearch, which starts a PropertyDbUpdateManager that reports back through
 * the PropertyUpdateListener callbacks. The progress bar is shared along this path, running 0 to
 * 20 during the task and 20 to 100 during the property update. On completion either the Terms of
 * Use dialog or a delayed Runnable calls launchNextScreen, which picks the next activity and
 * finishes this one.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.api.AgentFacade;
import com.aldevex.api.LoginFacade;
import com.aldevex.apis.matrix.MatrixHttpApi;
import com.aldevex.apis.matrix.MatrixService;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.Session;
import com.aldevex.http.AgentApi;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.PropertyUpdateListener;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.Login;
import com.aldevex.search.Coordinate;
import com.aldevex.search.GeocodeCache;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.PropertyDbUpdateManager;
import com.aldevex.search.SortField;
import com.aldevex.auth.SessionManager;
import com.aldevex.util.LocationHelper;
import com.aldevex.util.MlsManager;
import com.aldevex.widgets.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity displays the Splash Screen while the startup data is loaded,
 * then starts the first screen of the app.
 */
public class SplashActivity extends BaseActivity implements PropertyUpdateListener {
    /**
     * Tag used for every Log call in this activity.
     */
    protected final static String logTag = SplashActivity.class.getSimpleName();

    /**
     * Application context cast to BaseApplication; it supplies the property database, the tablet
     * flag and the activity class lookup through findClass.
     */
    protected BaseApplication application;
    /**
     * Brand configuration singleton whose keys switch most startup steps and branding choices on
     * or off.
     */
    protected BrandConfig appConfig;
    /**
     * Private APP_PREFS store holding deviceId, appVersion, saved credentials, agent branding
     * values and the terms flag; it is read and written both on the UI thread and inside the load
     * task.
     */
    protected SharedPreferences preferences;
    /**
     * Startup task; its cancelled state, set in onStop, makes onResume restart the load and makes
     * launchNextScreen skip starting the next activity.
     */
    protected AsyncTask<Void,Void,String[]> loadTask;
    /**
     * Created only by showLocationSearch, so it stays null until the load task has succeeded;
     * onDestroy cancels it when present.
     */
    protected PropertyDbUpdateManager searchHelper;
    protected GeocodeCache propertyDatabase;
    /**
     * Progress runs from 0 to 100: the load task advances it in steps of 4 up to 20, and the
     * property update fills the remaining 80.
     */
    protected ProgressBar progressBar;
    protected TextView progressText;
    protected LocationHelper lifecycleHelper;
    /**
     * True when APP_PREFS had no appVersion at onCreate; it lengthens the splash delay after the
     * property update completes.
     */
    protected boolean firstLaunch;
    protected long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the XML layout for this activity to contain the Splash image
        // and the "Initializing..." progress bar.
        setContentView(R.layout.splash);

        // Every field below is set only on this branch, so when the files directory can't be
        // resolved the activity just shows the error and never starts a load task.
        if( getFilesDir() != null && getFilesDir().getAbsolutePath() != null ) {
            // Preload the reference to the property database we will be using
            application = (BaseApplication) getApplicationContext();
            propertyDatabase = application.getPropertyDatabase();
            appConfig = BrandConfig.getInstance();

            startTime = System.currentTimeMillis();

            // Retrieve the Shared Preferences file which contains persistent
            // data about this app (which is private for use only by this app).
            preferences = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
            // appVersion is written by storeDeviceInfo, so its absence means storeDeviceInfo has
            // never committed on this install.
            firstLaunch = !preferences.contains("appVersion");

            // If there is no available Version information, then this is the first launch,
            // so remember the device ID and the current version of the app.
            if( firstLaunch || !isValidId(preferences.getString("deviceId", "")) ) {
                // Also runs on later launches when the stored deviceId is missing, empty or only
                // zeros, as judged by isValidId.
                storeDeviceInfo(application, preferences);
            }

            progressBar = (ProgressBar)findViewById(R.id.progress_bar);
            progressText = (TextView)findViewById(R.id.progress_text);

            lifecycleHelper = new LocationHelper(this);
            // A single location fix is requested now so it can arrive while data loads; onPause
            // stops the updates.
            lifecycleHelper.requestSingleUpdate();

            // Branding is applied before the load starts so the splash shows its final look during
            // the whole wait.
            applyBranding();

            // Start the loading in a background task, in order that
            // the UI thread can remain responsive.
            startDataLoad();
        }else {
            showErrorDialog(getString(R.string.unable_to_access_fs), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a task cancelled by onStop is restarted; a task that is still running or has
        // finished is left alone, so a normal pause and resume does not load twice.
        if( loadTask != null && loadTask.isCancelled() ) {
            startDataLoad();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if( lifecycleHelper != null ) {
            lifecycleHelper.stopUpdates();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if( loadTask != null ) {
            // cancel(true) may interrupt the background thread, and AsyncTask then skips
            // onPostExecute, so no dialog or next screen follows until onResume starts a fresh
            // load.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if( searchHelper != null ) {
            // Asks the property update started by showLocationSearch to cancel, when one was
            // started.
            searchHelper.cancel();
        }
    }

    /**
     * Keeps a valid stored deviceId; otherwise it tries the telephony device ID and then falls
     * back to a random upper-case UUID, so a deviceId that passes isValidId is written. appVersion
     * is refreshed with the installed versionName, or "1.0" when that can't be read, and both
     * values are committed together.
     */
    protected void storeDeviceInfo(BaseApplication baseApp, SharedPreferences prefs) {
        try {
            SharedPreferences.Editor editor = prefs.edit();

            String deviceId = prefs.getString("deviceId", "");

            if( !isValidId(deviceId) ) {
                try {
                    // Retrieve the device ID if available
                    deviceId =
                            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }catch (Exception e) {
                    // Any exception leaves deviceId as it was, so the UUID fallback below takes
                    // over.
                    Log.d(logTag, "Unable to determine device ID from TelephonyManager", e);
                }
            }

            if( !isValidId(deviceId) ) {
                // Re-checked here because it covers both a failed telephony lookup and a returned
                // ID that isValidId rejects.
                deviceId = UUID.randomUUID().toString().toUpperCase();
            }

            editor.putString("deviceId", deviceId);

            try {
                editor.putString("appVersion",
                        getPackageManager().getPackageInfo(baseApp.getPackageName(), PackageManager.GET_META_DATA).versionName);
            }catch (Exception e) {
                editor.putString("appVersion", "1.0");
            }

            // commit writes synchronously, so the firstLaunch check on the next start sees
            // appVersion.
            editor.commit();
        }catch (Exception e) {
            Log.e(logTag, "Unable to get application version", e);
        }
    }

    /**
     * An ID is valid when it is non-null and not made only of zeros: "0000" matches ^0*$ and is
     * rejected, "00A1" is accepted, and the empty default read from preferences also matches and
     * counts as invalid.
     */
    private static boolean isValidId(String id) {
        boolean isValid = false;

        if( id != null ) {
            Pattern p = Pattern.compile("^0*$");
            Matcher m = p.matcher(id);

            // i.e. if the id is not just some zeros, then it is valid
            isValid = !m.matches();
        }

        return isValid;
    }

    protected void applyBranding() {
        // We apply branding differently depending on if the Brand Config specifies
        // that Agent Branding should be applied and an Agent ID exists in the user
        // preferences.
        if( appConfig.getBoolean("mraSplashUseAgentBranding") &&
            preferences.getString("agentId", null) != null ) {
            // Redefine the application's graphical elements to specifically match
            // an Agent's branding.  This may actually mean hiding brand logos instead
            // in favor of using the Agent's logo.
            applyAgentBranding();
        }else {
            applyDefaultBranding();
        }
    }

    /**
     * Each section has its own try block so a brand missing one resource still gets the others
     * styled; an int value of 0 from the config is treated as no resource configured.
     */
    protected void applyDefaultBranding() {
        // Style the Splash Background according to the brand configuration.
        try {
            View splashBackground = findViewById(R.id.splash_background);
            int splashBackgroundRs = appConfig.getIntValue("mraSplashBackground");

            if (splashBackground != null) {
                if (splashBackgroundRs != 0) {
                    if (splashBackground instanceof ImageView) {
                        // A special case for if the main background "view" is an ImageView,
                        // in which case we set its source image.
                        ((ImageView) splashBackground).setImageResource(splashBackgroundRs);
                    }else {
                        splashBackground.setBackgroundResource(splashBackgroundRs);
                    }
                }

                if (appConfig.hasValue("mraSplashBackgroundColor")) {
                    // Applied after the resource above, so a configured colour replaces any
                    // background drawable set from mraSplashBackground.
                    splashBackground.setBackgroundColor(appConfig.getInt("mraSplashBackgroundColor"));
                }
            }
        }catch(NoSuchFieldError e) {
            // Ignore this error, it just means the brand has defined no "splash_background" branding.
        }

        // Apply the main splash logo and styling.
        try {
            // The logo view id is looked up by name in the brand's package, so a brand without a
            // splash_logo view gets 0 and skips the block.
            int rsId = getResources().getIdentifier("splash_logo", "id", appConfig.getBrandClass());
            ImageView splashLogo = (rsId != 0 ? (ImageView) findViewById(rsId) : null);
            int splashLogoRs = appConfig.getIntValue("mraSplashLogo");

            if(splashLogo != null) {
                if( splashLogoRs != 0 ) {
                    splashLogo.setImageResource(splashLogoRs);
                }

                // Apply new styling if desired.
                if( appConfig.hasValue("mraSplashLogoBackground") ) {
                    splashLogo.setBackgroundColor(appConfig.getInt("mraSplashLogoBackground"));
                }
            }
        }catch(NoSuchFieldError e) {
            // Ignore this error, it just means the brand has defined no "splash_logo" branding resource.
        }

        // With the secondary "low" logo
        try {
            int rsId = getResources().getIdentifier("splash_logo_low", "id", appConfig.getBrandClass());
            ImageView splashLogo = (rsId != 0 ? (ImageView) findViewById(rsId) : null);
            int splashLogoRs = appConfig.getIntValue("mraSplashLogoLow");

            if(splashLogo != null) {
                if( splashLogoRs != 0 ) {
                    splashLogo.setImageResource(splashLogoRs);
                }

                // Apply new styling if desired.
                if( appConfig.hasValue("mraSplashLogoBackground") ) {
                    // Shares the mraSplashLogoBackground key with the main logo, so both logos get
                    // the same background colour.
                    splashLogo.setBackgroundColor(appConfig.getInt("mraSplashLogoBackground"));
                }
            }
        }catch(NoSuchFieldError e) {
            // Ignore this error, it just means the brand has defined no "splash_logo_low" branding.
        }

        // Apply the styling for the Progress text
        try {
            TextView progressView = (TextView)findViewById(R.id.progress_text);

            if( progressView != null ) {
                progressView.setTextColor(appConfig.getThemeInt("progressTextColor"));
            }
        }catch(NoSuchFieldError e) {
            // Ignore this error, it just means the brand has defined no "progressTextColor" branding resource.
        }
    }

    /**
     * Applies the colours and logo saved in preferences for the branded agent. Color.parseColor
     * throws on an empty or malformed string, so both colours must parse before any view changes.
     * Any exception, from parsing or from a later step, falls back to applyDefaultBranding, which
     * then restyles views this method may already have changed.
     */
    protected void applyAgentBranding() {
        // We simply apply elements in the Agent branding portion of the preferences file.
        // Start with the background color
        String agentBgColor = preferences.getString("agentBackgroundColor", ""); // e.g. "#AABBCC"
        String agentTextColor = preferences.getString("agentTextColor", ""); // e.g. "#AABBCC"

        try {
            // Parsing confirms that the string hex color is valid, or it will
            // throw an exception.  We only want to apply branding if we are able to
            // set the primary background and text colors of the splash view.
            int bgColor = Color.parseColor(agentBgColor);
            int txtColor = Color.parseColor(agentTextColor);

            View splashBackground = findViewById(R.id.splash_background);

            if( splashBackground != null ) {
                splashBackground.setBackgroundColor(bgColor);
            }

            TextView progressView = (TextView) findViewById(R.id.progress_text);

            if( progressView != null ) {
                progressView.setTextColor(txtColor);
            }

            // Now apply the Image branding
            final WebImage agentLogo = (WebImage) findViewById(R.id.agent_splash_logo);
            String agentLogoUrl = preferences.getString("agentLogo", "");

            // The agent logo becomes visible only when a logo URL is stored; otherwise its view
            // keeps the visibility from the layout.
            if( agentLogo != null && !TextUtils.isEmpty(agentLogoUrl) ) {
                agentLogo.loadImage(agentLogoUrl);
                agentLogo.setVisibility(View.VISIBLE);
            }

            // Hide the brand default logo.
            int rsId = getResources().getIdentifier("splash_logo", "id", appConfig.getBrandClass());
            ImageView splashLogo = (rsId != 0 ? (ImageView) findViewById(rsId) : null);

            if( splashLogo != null ) {
                // The brand logo is emptied rather than hidden, so its view still takes up its
                // space in the layout.
                splashLogo.setImageDrawable(null);
                splashLogo.setBackgroundDrawable(null);
            }
        }catch (Exception e) {
            // In the case of an error, our default behavior is just to apply the standard branding.
            applyDefaultBranding();
        }
    }

    /**
     * A new AsyncTask is built on each call, since an AsyncTask can execute only once; this is why
     * onResume can restart the load after a cancellation.
     */
    protected void startDataLoad() {
        // Load everything needed for startup in a background task.
        loadTask = new AsyncTask<Void, Void, String[]>() {
            // Set only after a fully successful load in which the server supplied a message;
            // showResult gives it priority over both the error path and the normal path.
            private AlertDialog.Builder dialogBuilder = null;

            @Override
            protected String[] doInBackground(Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(String[] loadResult) {
                showResult(loadResult);
            }

            protected String[] loadInBackground(Void... params) {
                // Index 0 holds the dialog title and index 1 the message; on full success the
                // array is replaced with null, which showResult reads as "continue".
                String[] errorMessages = new String[2];
                errorMessages[0] = "Error";

                if( !isNetworkConnected() ) {
                    // Not only do we want to stop here if there is no network,
                    // but we also want to set a more user-friendly dialog title
                    // than the default "Error".
                    errorMessages[0] = "Connection Error";
                    errorMessages[1] = getString(R.string.unable_to_access_network);
                }else if(!openPropertyDatabase()) {
                    errorMessages[1] = getString(R.string.unable_to_access_fs);
                }else {
                    // checkStartupError is a subclass hook; any non-null string stops the load
                    // here with the default "Error" title.
                    String error = checkStartupError();

                    if( error != null ) {
                        errorMessages[1] = error;
                    }else {
                        // From here the steps run in order on the background thread, each
                        // advancing the bar by 4: login, agent sync, MLS check, Matrix session,
                        // then the onPostLoad hook.
                        loginUser();
                        progressBar.setProgress(4);

                        // For agent access, we don't update the branded agent
                        if( !appConfig.getBoolean("mraAgentAccessOnly") ) {
                            syncBrandedAgent();
                        }
                        progressBar.setProgress(8);

                        if (!isMlsDataReady()) {
                            errorMessages[1] = "There was a problem retrieving the MLS data or the Office data. Please try again in a little while.";
                            // Returns early with progress at 8, skipping the session refresh,
                            // onPostLoad and the message fetch.
                            return errorMessages;
                        }

                        progressBar.setProgress(12);

                        refreshMatrixSession();
                        progressBar.setProgress(16);
                        onPostLoad();
                        progressBar.setProgress(20);

                        // Fetched last so a message is offered only after every startup check has
                        // passed; a null builder leaves the normal path in place.
                        dialogBuilder = fetchMessageDialog();
                        errorMessages = null;
                    }
                }

                return errorMessages;
            }

            protected void showResult(String[] result) {
                // With a message dialog, continuing to showLocationSearch is left to that dialog's
                // buttons.
                if( dialogBuilder != null ) {
                    dialogBuilder.show();
                }else if(result != null) {
                    showErrorDialog(result[0], result[1], true);
                }else {
                    showLocationSearch();
                }
            }
        };

        loadTask.execute();
    }

    /**
     * Opens the property database on the load task's thread; an IOException is logged and reported
     * as false, which the task turns into the file-system error.
     */
    protected boolean openPropertyDatabase() {
        try {
            propertyDatabase.open();
        } catch (IOException e) {
            Log.e(logTag, "Unable to open property database", e);
            return false;
        }

        return true;
    }

    /**
     * Re-validates the credentials saved in preferences on every start. Nothing happens in
     * agent-access-only mode or when no username is stored; otherwise loggedIn is rewritten true
     * or false from the login result, so a stale flag is corrected on each launch.
     */
    protected void loginUser() {
        // If this is agent access, we don't need to log in with the user credentials that were
        // saved.
        if( !appConfig.getBoolean("mraAgentAccessOnly") ) {
            String email = preferences.getString("username", "");
            String password = preferences.getString("password", "");
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (!TextUtils.isEmpty(email)) {
                // Attempt a quick login
                LoginFacade loginFacade = new LoginFacade();

                Login loginResult = loginFacade.login(email, password, this);

                // Only the exact status "success" counts; a null result or any other status takes
                // the failure branch.
                if (loginResult != null && loginResult.getStatus() != null
                        && loginResult.getStatus().equals("success")) {
                    // Cache the login credentials.
                    Session.CredentialField.EMAIL.setValue(email);
                    // Credentials go into Session only after a successful login; the failure
                    // branch leaves Session untouched.
                    Session.CredentialField.PASSWORD.setValue(password);
                    prefsEditor.putString("fullname", loginResult.getName());
                    prefsEditor.putBoolean("vowRegistration", loginResult.isVowRegistered());
                    prefsEditor.putBoolean("loggedIn", true);

                    // The agentId from the login replaces the stored one only when brand updates
                    // are enabled and the value is non-empty; syncBrandedAgent reads it next.
                    if( appConfig.getBoolean("mraCheckForBrandUpdate") ) {
                        if (!TextUtils.isEmpty(loginResult.getAgentId())) {
                            prefsEditor.putString("agentId", loginResult.getAgentId());
                        }
                    }

                    prefsEditor.apply();

                    applyFavorites(loginResult);
                }else {
                    prefsEditor.putBoolean("loggedIn", false);
                    prefsEditor.apply();

                    FavoritesManager.getInstance().clearPending();
                }
            }
        }
    }

    /**
     * Reads the optional message endpoint and turns the first entry of its "messages" array into a
     * dialog builder. It returns null when no endpoint is configured, the body is empty, the array
     * is empty, or any IO or JSON error occurs, so a failing message service never stops startup.
     */
    protected AlertDialog.Builder fetchMessageDialog() {
        String endpoint = appConfig.getString("mraCheckForMessagesUrl");
        if( !TextUtils.isEmpty(endpoint) ) {
            // Fetch the messages from the network and build a dialog for the first one, if any.
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(endpoint);
                urlConnection = (HttpURLConnection) url.openConnection();
                // The 10 second read and 15 second connect timeouts bound how long the load task
                // can wait on this request.
                urlConnection.setReadTimeout(10 * 1000);
                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.setRequestMethod("GET");

                // Add any specialized HTTP headers required by the brand configuration.
                appConfig.addConnectionHeaders(urlConnection);

                InputStream inStream = urlConnection.getInputStream();

                // Only read the stream if the status response is among the range of what Java defines
                // as an "ok" response.
                if (urlConnection.getResponseCode() / 100 != 2) {
                    throw new IOException("Non-200 response code from server");
                }

                byte[] data = new byte[4 * 1024];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int read;

                // Reads in 4 KB chunks until read signals the end of the stream.
                while ((read = inStream.read(data)) > 0) {
                    buffer.write(data, 0, read);
                }

                if (buffer.size() > 0) {
                    // Trimmed so a body of only whitespace counts as empty and raises the
                    // IOException below.
                    String payload = new String(buffer.toByteArray(), "UTF-8").trim();

                    if (TextUtils.isEmpty(payload)) {
                        throw new IOException("Web service did not return any JSON data");
                    }

                    // Expects a top-level object holding a "messages" array; a missing key throws
                    // JSONException, which is caught below and leads to null.
                    JSONArray app_messages = (new JSONObject(payload)).getJSONArray("messages");

                    if (app_messages.length() > 0) {
                        JSONObject jsn_message = app_messages.getJSONObject(0);

                        // isNull is true for a missing key or a JSON null, so those fields become
                        // null instead of optString's string form.
                        String title = (jsn_message.isNull("title") ? null :
                                jsn_message.optString("title"));
                        String message = (jsn_message.isNull("message") ? null :
                                jsn_message.optString("message"));
                        String okurl = (jsn_message.isNull("okurl") ? null :
                                jsn_message.optString("okurl"));
                        String okaction = (jsn_message.isNull("okbutton") ? null :
                                jsn_message.optString("okbutton"));
                        String cancelaction = (jsn_message.isNull("cancelbutton") ? null :
                                jsn_message.optString("cancelbutton"));

                        // Only the first message is used; any further entries are ignored.
                        return buildMessageDialog(title, message, okurl, okaction, cancelaction);
                    }
                }else {
                    return null;
                }
            }catch (IOException | JSONException e ) {
                // Errors are only printed, and control falls through to return null.
                e.printStackTrace();
            }finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return null;
    }

    /**
     * Builds, without showing, a dialog whose buttons drive the rest of startup. An empty title or
     * message is left unset, and each button appears only when its label is non-empty. Without a
     * cancel label the dialog is made non-cancelable, so back or an outside touch can't dismiss
     * it.
     */
    protected AlertDialog.Builder buildMessageDialog(String title,
                                                     String message,
                                                     final String okUrl,
                                                     String okAction,
                                                     String cancelAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if( !TextUtils.isEmpty(title) ) {
            builder.setTitle(title);
        }
        if( !TextUtils.isEmpty(message) ) {
            builder.setMessage(message);
        }
        if( !TextUtils.isEmpty(okAction) ) {
            builder.setPositiveButton(okAction, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // With no okUrl the positive button just continues startup; with one it opens
                    // the URL in a viewer, and startup is not continued from this button.
                    if( TextUtils.isEmpty(okUrl) ) {
                        // Continue with startup.
                        showLocationSearch();
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(okUrl));
                    startActivity(intent);
                }
            });
        }
        if( !TextUtils.isEmpty(cancelAction) ) {
            builder.setNegativeButton(cancelAction, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Continue with startup.
                    showLocationSearch();
                }
            });
        }else {
            builder.setCancelable(false);
        }

        return builder;
    }

    /**
     * Replaces the pending favorites with the IDs returned by the login; a null list leaves them
     * empty after the reset.
     */
    protected void applyFavorites(Login loginResult) {
        FavoritesManager manager = FavoritesManager.getInstance();

        // Reset Pending favorites
        manager.clearPending();

        if( loginResult.getFavorites() != null ) {
            // Mark each favorite from the retrieved Login as pending.
            for (String id : loginResult.getFavorites()) {
                manager.markPending(id);
            }
        }
    }

    /**
     * Refreshes the branded agent stored under agentId, where "0" means none. With an agent set,
     * its enabled flag comes from the server, and a failed fetch returns at once, leaving branding
     * as it is; without one, the stored agentEnabled flag is used. The agent record is refreshed
     * whenever an agent is set, and cleared whenever the agent is not enabled.
     */
    protected void syncBrandedAgent() {
        String agentId = preferences.getString("agentId", "0");
        boolean agentEnabled;

        AgentFacade facade = new AgentFacade();

        if( !agentId.equals("0") ) {
            // Check if Agent Branding is enabled as part of the agent record
            // (if not, we want to remove any leftover branding record).
            // A fetch that fails keeps the branding as it is.
            try {
                agentEnabled = new AgentApi().fetchAgent(agentId).isAgentEnabled();
            }catch(Exception e) {
                return;
            }
        }else {
            try {
                agentEnabled = preferences.getBoolean("agentEnabled", false);
            }catch(ClassCastException e) {
                // In this case, the agentEnabled flag was saved to the preferences
                // as a string
                agentEnabled = "1".equals(preferences.getString("agentEnabled", "0"));
            }
        }

        if( !agentId.equals("0") ) {
            // Always refresh the branding information.
            try {
                facade.refreshAgent(agentId);
            }catch(Exception e) {
                Log.e(logTag, "Error saving branded agent ID", e);
            }
        }

        // This also runs with no agent set when the stored flag is false or missing, so clearAgent
        // is called on those launches too.
        if( !agentEnabled ) {
            try {
                facade.clearAgent();
            }catch(Exception e) {
                Log.e(logTag, "Error deleting branded agent");
            }
        }
    }

    /**
     * loadOfficeData runs only when loadMlsData succeeds, through the short-circuit &&; either one
     * failing ends startup with the MLS error message.
     */
    protected boolean isMlsDataReady() {
        // If MLS switching is not enabled w/i brand configuration, then
        // automatically return "true" for the MLS data and Office data
        // being loaded.
        boolean loaded = true;

        if( appConfig.getBoolean("mraMlsSwitchingEnabled") ) {
            MlsManager mgr = MlsManager.getInstance();

            loaded = (mgr.loadMlsData() && mgr.loadOfficeData((Coordinate) null));
        }

        return loaded;
    }

    // Subclasses may return an error message that stops the startup.
    protected String checkStartupError() {
        return null;
    }

    /**
     * Does nothing unless mraAutoLogoutTime is configured. A login older than that many hours is
     * logged out and the method returns; otherwise, when a Matrix API root is set, it logs into
     * Matrix and fetches versions in up to 5 attempts, logging out if all of them fail.
     */
    protected void refreshMatrixSession() {
        String[] versions = null;

        if (appConfig.hasValue("mraAutoLogoutTime")) {
            // 3.6E06 is milliseconds per hour: the 6 hour fallback gives 21,600,000 ms, and 1.5
            // hours gives 5,400,000 ms.
            double autoLogoutHours = appConfig.getDoubleOrDefault("mraAutoLogoutTime", 6d);
            // Hours to milliseconds
            long autoLogoutMillis = (long) (3.6E06 * autoLogoutHours);
            // Read the clock before the login date, whose default is read after it.
            long oldestLoginDate = System.currentTimeMillis() - autoLogoutMillis;

            // With a 6 hour limit, a login recorded 7 hours ago falls below the cutoff and is
            // logged out, while one from 5 hours ago passes.
            if (SessionManager.getInstance().getLoginResult().getLoginDate() < oldestLoginDate) {
                SessionManager.getInstance().logout();
                return;
            }

            if (appConfig.getString("mraMatrixApiRoot") != null) {
                String userId = preferences.getString("username", "");
                String password = preferences.getString("password", "");
                int attemptsLeft = 5;
                int lastAttempt = -1;
                boolean tryAgain = true;
                AgentInfo agentInfo = null;

                // attemptsLeft counts down on each failure, and lastAttempt records the counter at
                // the last call that returned. After any failure the counter drops below
                // lastAttempt, so the call repeats; a call returning both values ends the loop
                // through tryAgain. Five failures in a row bring attemptsLeft to 0 and stop the
                // loop.
                while (tryAgain && attemptsLeft != 0) {
                    // Only call the service again after a failed attempt.
                    if (lastAttempt != attemptsLeft) {
                        try {
                            agentInfo = new MatrixHttpApi().login(userId, password);
                            versions = MatrixService.getInstance().getVersions();
                            lastAttempt = attemptsLeft;
                            if (agentInfo == null || versions == null) {
                                attemptsLeft--;
                            }
                        } catch (Exception e) {
                            attemptsLeft--;
                            e.printStackTrace();
                        }
                    }

                    if (agentInfo != null && versions != null) {
                        tryAgain = false;
                    }
                }

                // A counter of 0 means every attempt failed; a success always leaves it above 0.
                if (attemptsLeft == 0) {
                    SessionManager.getInstance().logout();
                }
            }
        }
    }

    protected void onPostLoad() {
        // Subclasses can use this opportunity for special handling after we have
        // tried to refresh the session.
    }

    /**
     * Starts the property database update, whose results come back through the onPropertyUpdate
     * callbacks below; it is reached after a successful load or from the message dialog's buttons.
     */
    protected void showLocationSearch() {
        searchHelper = new PropertyDbUpdateManager();
        searchHelper.setListener(this);
        searchHelper.start();
    }

    /**
     * Maps update progress from 0 to 1 onto 20 to 100 of the bar: 0.5 gives 40 + 20 = 60, and the
     * status text replaces the progress message.
     */
    @Override
    public void onPropertyUpdateProgress(String status, double progress) {
        // Increment the progress bar, since this is progress reported as part of
        // the Property web update.
        progressBar.setProgress((int)(progress * 80) + 20);

        // Additionally, update the Progress text to show a more detailed message
        // about what progress we are making.
        progressText.setText(status);
    }

    @Override
    public void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus status) {
        // Fills the bar whatever the update status is; the status itself is not inspected here.
        progressBar.setProgress(100);

        long delay;

        if( firstLaunch ) {
            // Show the splash a little longer at first launch.
            delay = 5000;
        }else {
            delay = 0;
        }

        final Runnable launchNextActivity = new Runnable() {
            @Override
            public void run() {
                launchNextScreen();
            }
        };

        // The initializing message replaces the update status text only while a first-launch delay
        // is pending.
        if( delay > 0)
            progressText.setText(getString(R.string.initializing_progress_message));

        boolean termsAccepted = preferences.getBoolean("termsOfUseAccepted", false);

        // Terms are shown only when the brand requires them and they haven't been accepted yet;
        // then the delay is not used, only Agree reaches launchNextScreen, and Disagree closes the
        // activity without launching anything.
        if( appConfig.getBoolean("mraTermsOnFirstUse") && !termsAccepted ) {
            // FIRST-TIME LAUNCH: DISPLAY THE TERMS OF USE
            View termsOfUseView = LayoutInflater.from(this).inflate(R.layout.web, null, false);

            if (termsOfUseView != null) {
                // hide spinner
                View spinner = termsOfUseView.findViewById(R.id.progress_bar);
                // The web layout's own spinner is hidden inside the dialog.
                spinner.setVisibility(View.GONE);

                // load web content
                WebView web = (WebView) termsOfUseView.findViewById(R.id.web_view);

                String url = appConfig.getString("EULA");
                web.loadUrl(url);
            }

            AlertDialog.Builder termsOfUseDialogBuilder = new AlertDialog.Builder(this);
            termsOfUseDialogBuilder
                    .setTitle("Terms of Use")
                    .setView(termsOfUseView)
                    .setNeutralButton("Agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // commit stores the acceptance synchronously before moving on, so
                            // later launches skip this dialog.
                            preferences.edit().putBoolean("termsOfUseAccepted", true).commit();
                            launchNextScreen();
                        }})
                    .setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }})
                    .create();

            termsOfUseDialogBuilder.show();
        }else {
            // DELAYED LAUNCH: SHOW SPLASH FOR SOME TIME THEN LAUNCH APP
            new Handler().postDelayed(launchNextActivity, delay);
        }
    }

    @Override
    public void onPropertyUpdateCancelled() {
        // Nothing to do.
    }

    /**
     * On update failure the bar is filled and the error text replaces the status; no next screen
     * is launched from here.
     */
    @Override
    public void onPropertyUpdateError(Exception ex) {
        // Show the error message in place of the progress text.
        progressBar.setProgress(100);
        progressText.setText(ex.getMessage());
    }

    /**
     * Starts the next screen only when the load task wasn't cancelled, yet always finishes this
     * activity, including when the activity class can't be found.
     */
    protected void launchNextScreen() {
        // Ensure the load task was not cancelled.
        if( !loadTask.isCancelled() ) {
            try {
                String agentId = preferences.getString("agentId", "0");

                // Phones outside interface version 2 go to the start screen when no agent is set
                // ("0") and to the main menu otherwise.
                if(!application.isTablet() && appConfig.getInt("mraAppInterfaceVersion") != 2) {
                    if( agentId.equals("0") ) {
                        launchStartScreen();
                    }else {
                        launchMainMenu();
                    }
                }else {
                    // On a tablet, or with interface version 2, we jump directly to the Map activity.
                    launchMapActivity();
                }
            } catch (ClassNotFoundException e) {
                Log.e(logTag, "Could not find main activity class", e);
            }
        }

        finish();
    }

    /**
     * Picks the map activity by brand: with interface version 2, zoom enhancements take precedence
     * over MLS switching, with a third map as the default; other versions use the plain map.
     * Classes are resolved by name through findClass, whose ClassNotFoundException is handled in
     * launchNextScreen.
     */
    protected void launchMapActivity() throws ClassNotFoundException {
        // The Map activity to start depends on the brand configuration.
        final BaseApplication application = (BaseApplication)getApplicationContext();
        final BrandConfig brandConfig = BrandConfig.getInstance();
        Intent intent = null;

        if( brandConfig.getInt("mraAppInterfaceVersion") == 2 ) {
            if (brandConfig.getBoolean("mraEnableZoomLevelEnhancements")) {
                intent = new Intent(getApplicationContext(),
                        application.findClass("activities.PropertyMapEnhancedActivity"));
            } else if (brandConfig.getBoolean("mraMlsSwitchingEnabled")) {
                intent = new Intent(getApplicationContext(),
                        application.findClass("activities.PropertyMapMlsSwitcherActivity"));
            }else {
                intent = new Intent(getApplicationContext(),
                        application.findClass("activities.PropertyMapMayflowerActivity"));
            }
        }else {
            intent = new Intent(getApplicationContext(),
                    application.findClass("activities.PropertyMapActivity"));
        }

        FilterCriteria criteria;

        // An active dynamic filter is reused; otherwise a fresh one gets default values, a
        // descending Price sort and an empty search category.
        if( application.isDynamicFilterActive() ) {
            // Reuse the search criteria that is already active.
            criteria = application.getFilterCriteria();
        }else {
            criteria = FilterCriteria.createDynamicFilterCriteria();
            criteria.setDefaultValues();
            criteria.addSortField("Price", SortField.SortOrder.DESCENDING);
            criteria.setSearchCategory("");
        }

        // Set in both branches, so even a reused filter opens at the last map location.
        criteria.setLocationSearchType(HomeOptions.SearchType.LAST_MAP);
        intent.putExtra("com.aldevex.FILTER_CRITERIA", criteria);
        // CLEAR_TOP removes any activities above an existing instance of the target in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void launchMainMenu() throws ClassNotFoundException {
        Intent intent = new Intent(getApplicationContext(),
                application.findClass("activities.MainMenuActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void launchStartScreen() throws ClassNotFoundException {
        // Without a branded agent, start with the Agent List if the brand asks for it,
        // otherwise with the Main Menu.
        Intent intent = null;

        if( appConfig.getBoolean("mraAgentListFirst") ) {
            intent = new Intent(getApplicationContext(),
                    application.findClass("activities.AgentListActivity"));
        }else {
            intent = new Intent(getApplicationContext(),
                    application.findClass("activities.MainMenuActivity"));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Reports only whether an active network is connected right now, not whether the servers
     * answer; a null active network counts as offline.
     */
    private boolean isNetworkConnected() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
