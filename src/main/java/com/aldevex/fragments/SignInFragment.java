/*
 * Shows a sign-in form and runs the login and password-reset requests in background tasks,
 * reporting the result to a SignInListener. createContentView inflates the form, loads the
 * "APP_PREFS" preferences and applies brand settings. onResume then fills the email field from
 * those preferences, so it relies on createContentView having run. Login validates the fields and
 * starts LoginTask, which turns the server status into an error string id (0 on success) and
 * stores account data in the preferences and FavoritesManager. Back on the main thread, LoginTask
 * shows an alert or calls onSignInSuccess. Both tasks disable the login and forgot-password
 * buttons while they run.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.api.AgentFacade;
import com.aldevex.api.LoginFacade;
import com.aldevex.http.ForgotPasswordHttpApi;
import com.aldevex.models.Login;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.Session;

import java.util.HashMap;
import java.util.List;

/**
 * Generic sign in form
 */
public class SignInFragment extends BaseDialogFragment {

    private static final String TAG = SignInFragment.class.getSimpleName();
    /**
     * Also serves as the argument key that holds the hideRegister flag.
     */
    private static final String ARG_KEY = SignInFragment.class.getSimpleName();

    protected SharedPreferences prefs;
    protected View rootView;
    protected View loginButton;
    protected View cancelButton;
    protected View registerButton;
    protected View forgotPasswordButton;
    protected TextView emailField;
    protected TextView passwordField;
    protected String email;
    protected SignInListener listener;
    protected boolean hideRegister = false;
    /**
     * Set from the brand config in createContentView and checked by onLoginClicked.
     */
    protected boolean passwordRequired = true;

    public interface SignInListener {

        public void onSignInSuccessful(String username, String password);
        public void onSignInCancelled();
        public void onRegisterButtonClicked();

    }

    /**
     * Returns 0 on success, or the string id of the error message to show.
     */
    protected class LoginTask extends AsyncTask<Void, String, Integer> {

        ProgressDialog progressDialog;
        String username;
        String password;

        public LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog and the disabled buttons stop a second request from starting
            // until onPostExecute runs.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            if (loginButton != null) {
                loginButton.setEnabled(false);
            }
            if (forgotPasswordButton != null) {
                forgotPasswordButton.setEnabled(false);
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int errMessageId = 0;
            Context context = getContext();
            // The login call blocks, which is why it runs in doInBackground rather than on the
            // main thread.
            Login l = new LoginFacade().login(username, password, context);
            // commit writes synchronously, which is acceptable on this background thread. Every
            // failure branch stores loggedIn as false.
            SharedPreferences.Editor editor = prefs.edit();
            String status = l.getStatus();
            // A null status is treated as no usable server response.
            if (status == null) {
                errMessageId = R.string.network_problem;
                editor.putBoolean("loggedIn", false);
                editor.commit();
            } else if (status.equals("Login, Registration, and Favoriting will be available soon after the new listings.example website launches.")){
                errMessageId = R.string.not_yet_available;
                editor.putBoolean("loggedIn", false);
                editor.commit();
            } else if (status.equals("error")){//wrong account
                errMessageId = R.string.wrong_username_or_password;
                editor.putBoolean("loggedIn", false);
                editor.commit();
            } else if (status.equals("success")){//logged in
                // The username is saved under both "username" and "email". onResume fills the
                // email field from "username".
                editor.putString("username", username );
                editor.putString("email", username );
                editor.putString("password",  password);
                editor.putString("fullname", l.getName());
                editor.putString("firstName", l.getFirstName());
                editor.putString("lasstName", l.getLastName());
                editor.putBoolean("vowRegistration", l.isVowRegistered());
                editor.putBoolean("loggedIn", true);
                editor.commit();

                // Fetch any branding we may have for this agent
                String loginAgentId = l.getAgentId();
                // The agent id from the login response wins; otherwise the stored one is used. For
                // example, a null login id with a stored "agentId" still refreshes that stored
                // agent.
                String agentId = (loginAgentId != null) ? loginAgentId : prefs.getString("agentId", null);
                if (agentId!=null) {
                    new AgentFacade().refreshAgent(agentId);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Agent Id", agentId);
                    // Records an analytics event tagged with the agent id.
                    FlurryAgent.logEvent("AgentBrandingViaLogin", params);
                }
                // The session credentials are set only after a "success" status.
                Session.CredentialField.EMAIL.setValue(username);
                Session.CredentialField.PASSWORD.setValue(password);
                saveFavorites(l.getFavorites());
            }
            return errMessageId;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            if (loginButton != null) {
                loginButton.setEnabled(true);
            }
            if (forgotPasswordButton != null) {
                forgotPasswordButton.setEnabled(true);
            }
            // A non-zero result is the message id for the alert. The password is cleared so the
            // user types it again.
            if (result != 0) {
                showAlert(R.string.error, result);
                passwordField.setText("");
            } else {
                onSignInSuccess(username, password);
            }
        }
    }

    /**
     * The flag goes into the arguments so it survives recreation; onCreate reads it back under
     * ARG_KEY.
     */
    public static SignInFragment newInstance(boolean hideRegister) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_KEY, hideRegister);
        fragment.setArguments(args);
        return fragment;
    }

    public SignInFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            hideRegister = args.getBoolean(ARG_KEY);
        }
    }

    public void setListener(SignInListener listener) {
        this.listener = listener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signin, container, false);
        prefs = this.getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        BrandConfig brand = BrandConfig.getInstance();

        // When the dialog has its own title, the header inside the layout is hidden so the heading
        // does not appear twice.
        if (!TextUtils.isEmpty(getDialogTitle())) {
            View headerView = rootView.findViewById(R.id.header);
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
        }

        // Hide the password field if users aren't required
        // to enter a password

        passwordField = (TextView) rootView.findViewById(R.id.password);
        // When the brand sets "mraPasswordNotRequired", the field is hidden and emptied, and
        // onLoginClicked accepts an empty password.
        passwordRequired = !brand.getBoolean("mraPasswordNotRequired");
        if (!passwordRequired) {
            passwordField.setVisibility(View.GONE);
            passwordField.setText("");
        } else {
            // Otherwise the field is filled with the last stored password, or "" if there is none.
            String password = prefs.getString("password", "");
            passwordField.setText(password);
        }

        loginButton = rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClicked(view);
            }
        });

        registerButton = rootView.findViewById(R.id.btn_register);
        // The button is only hidden; its click listener is still attached.
        if (hideRegister) {
            registerButton.setVisibility(View.GONE);
        }
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegisterClicked(view);
            }
        });

        cancelButton = rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked(view);
            }
        });

        String forgotPasswordUrl = brand.getString("mraForgotPasswordUrl");
        forgotPasswordButton = rootView.findViewById(R.id.btn_forgot_password);
        // The button appears only when the brand has a forgot-password URL and the layout has the
        // button. The request itself goes through ForgotPasswordHttpApi, not that URL.
        if (forgotPasswordUrl != null && forgotPasswordButton != null) {
            forgotPasswordButton.setVisibility(View.VISIBLE);
            forgotPasswordButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    onForgotPasswordClicked(view);
                }
            });
        }

        applyAgentColors(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        emailField = (TextView) rootView.findViewById(R.id.email_address);
        // A non-empty email is kept across resumes; only an empty one falls back to the stored
        // username, or "" if there is none.
        if (TextUtils.isEmpty(email)) {
            email = prefs.getString("username", "");
        }
        emailField.setText(email);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by the back key or an outside touch notifies the listener just as the cancel
        // button does.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onSignInCancelled();
        }
    }

    protected void applyAgentColors(View rootView) {
        String backgroundColor = prefs.getString("agentHeaderColor", "");
        String foregroundColor = prefs.getString("agentTextColor", "");
        // Colors are applied only when a background color is stored. If parseColor rejects either
        // color with IllegalArgumentException, the error is logged and any styling already applied
        // stays.
        if (!TextUtils.isEmpty(backgroundColor)) {
            try {
                TextView headerTextView = (TextView) this.rootView.findViewById(R.id.signin_header);
                if (headerTextView != null) {
                    headerTextView.setBackgroundColor(Color.parseColor(backgroundColor));
                    headerTextView.setTextColor(Color.parseColor(foregroundColor));
                }
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Invalid agent background color: " + backgroundColor);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = this.getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not stay open after the fragment pauses.
        imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
    }

    protected void onLoginClicked(View view) {
        Activity activity = this.getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        String username = this.getText(emailField);
        String password = this.getText(passwordField);
        // The username is always required and the password only when passwordRequired is true. A
        // missing field shows an alert and sends no request.
        if (TextUtils.isEmpty(username) || (passwordRequired && TextUtils.isEmpty(password))) {
            showAlert(R.string.error, R.string.missing_information);
            return;
        }
        new LoginTask(username, password).execute();
    }

    protected void onSignInSuccess(String username, String password) {
        // Dismisses only when shown as a dialog; an embedded form stays in place. dismiss does not
        // call onCancel, so the listener gets only the success callback.
        if (this.getShowsDialog()) {
            dismiss();
        }
        passwordField.setText("");
        if (listener != null) {
            listener.onSignInSuccessful(username, password);
        }
    }

    protected void onForgotPasswordClicked(View view) {
        String email = this.getText(emailField);
        if (TextUtils.isEmpty(email)) {
            showAlert(R.string.email_required_title, R.string.email_required_message);
        } else {
            new ForgotPasswordTask().execute(email);
        }
    }

    protected void onRegisterClicked(View view) {
        if (this.getShowsDialog()) {
            dismiss();
        }
        if (listener != null) {
            listener.onRegisterButtonClicked();
        }
    }

    /**
     * Because dismiss does not call onCancel, onSignInCancelled fires once here, not twice.
     */
    protected void onCancelClicked(View view) {
        if (this.getShowsDialog()) {
            dismiss();
        }
        if (listener != null) {
            listener.onSignInCancelled();
        }
    }

    //Utility methods
    protected void showAlert(int titleId, int messageId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(titleId);
        alertDialog.setMessage(messageId);
        alertDialog.setNeutralButton(R.string.ok, null);
        // No alert is shown while the activity is finishing. A BadTokenException from a window
        // that has already gone is swallowed.
        if (!getActivity().isFinishing()) {
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException bade) {
                // ignored; the alert is simply not shown
            }
        }
    }

    protected class ForgotPasswordTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            if (loginButton != null) {
                loginButton.setEnabled(false);
            }
            if (forgotPasswordButton != null) {
                forgotPasswordButton.setEnabled(false);
            }
        }

        @Override
        protected Boolean doInBackground(String... email) {
            // Stays false when an exception is thrown, so the failure message is shown.
            Boolean sent = false;

            try {
                // Goes to onProgressUpdate, which sets the progress dialog's message on the main
                // thread.
                publishProgress(getString(R.string.forgot_password_progress));
                ForgotPasswordHttpApi api = new ForgotPasswordHttpApi();
                sent = api.sendForgotPasswordEmail(email[0]);
            } catch (Exception ex) {
                Log.e(TAG, "Exception in sending forgotten password: ", ex);
            }

            return sent;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            progressDialog.dismiss();
            if (loginButton != null) {
                loginButton.setEnabled(true);
            }
            if (forgotPasswordButton != null) {
                forgotPasswordButton.setEnabled(true);
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            // The title is always password_sent; only the message depends on the result.
            alertDialog.setTitle(R.string.password_sent);
            alertDialog.setMessage(sent ? R.string.forgot_password_succeeded : R.string.forgot_password_failed);
            alertDialog.setNeutralButton(R.string.ok, null);
            alertDialog.show();
        }
    }

    protected String getText(TextView textView) {
        CharSequence editText = textView.getText();
        // A null text is returned as "", so callers can pass the result straight to
        // TextUtils.isEmpty.
        if (editText != null) {
            return editText.toString();
        } else {
            return "";
        }
    }

    protected void saveFavorites(List<String> favoriteIds){

        FavoritesManager favoritesManager = FavoritesManager.getInstance();
        // Pending marks are cleared first so the account's list replaces earlier ones. A null list
        // leaves nothing pending.
        favoritesManager.clearPending();

        if(favoriteIds != null){
            for(String favorite : favoriteIds){
                favoritesManager.markPending(favorite);
            }
        }
    }
}
