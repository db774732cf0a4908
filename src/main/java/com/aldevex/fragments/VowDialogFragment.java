/*
 * Guides a user to VOW registration: sign-in or account registration, a server login check that
 * reports whether the account is VOW-registered, terms of use, a VOW request, and a result or
 * next-steps screen. createContentView picks the start from nextStepsFirst, the saved "loggedIn"
 * flag and showVowAgreement. LoginTask then leads through onLoginChecked to the listener, the
 * terms dialog or next steps. Agreeing to the terms starts RegistrationTask. email and password
 * come from preferences in onCreate and are replaced after a sign-in. showProgress and showResult
 * rebuild the same dialogView. The listener hears onVowRegistered on success and onDismissed on
 * each way out.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.api.LoginFacade;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.VowRequestApi;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;

public class VowDialogFragment extends BaseDialogFragment {

    /**
     * onVowRegistered fires only after a successful login check that reports the account
     * registered; onDismissed fires on cancel, OK and the terms dialog's cancel.
     */
    public interface VowDialogListener {
        public void onVowRegistered();
        public void onDismissed();
    }

    protected VowDialogListener listener;
    protected boolean showVowAgreement;
    protected String customTitle;
    protected ViewGroup dialogView;
    protected SharedPreferences prefs;
    protected String email;
    protected String password;
    protected BrandConfig config;
    /**
     * Set once the terms dialog has been shown, so a later login check goes to next steps instead
     * of asking again.
     */
    protected boolean termsShown;
    /**
     * Must be set before the view is created, since createContentView reads it.
     */
    protected boolean nextStepsFirst = false;

	protected static final String TAG = VowDialogFragment.class.getSimpleName();

    /**
     * Both flags come from preferences; "vowRegistration" is written by LoginTask after a
     * successful check.
     */
    public static boolean isVowReady(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        return prefs.getBoolean("loggedIn", false) && prefs.getBoolean("vowRegistration", false);
    }

    /**
     * The argument keys, spelled as they are, must match what onCreate reads.
     */
    public static VowDialogFragment newInstance(boolean showAgreementFirst, String title) {
        VowDialogFragment dialog = new VowDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.aldevex.SHOW_VOW_AGREEMENT", showAgreementFirst);
        args.putString("com.aldevex.DIALOG_TIYLE", title);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(VowDialogListener listener) {
        this.listener = listener;
    }

    /**
     * dialogView is inflated before any branch because startLogin's progress screen and
     * setupButtons both draw into it. In the next-steps case and the logged-in case without the
     * agreement, null is returned and the dialog has no content of its own.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = (ViewGroup) inflater.inflate(R.layout.dialog_vow_login, container, false);

        if (nextStepsFirst) {
            showNextSteps();
        }
        else if (!prefs.getBoolean("loggedIn", false)) {
            setupButtons();
            return dialogView;
        }
        else if (showVowAgreement) {
            startLogin();
            return dialogView;
        }

        // No content of its own in the remaining cases
        return null;
    }
	
	public void setNextStepsFirst(boolean nextStepsFirst) {
		this.nextStepsFirst = nextStepsFirst;
	}

    /**
     * prefs must be set here before createContentView, which reads "loggedIn". The email falls
     * back to the saved username when empty. The password may stay empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.customTitle = args.getString("com.aldevex.DIALOG_TIYLE");
            this.showVowAgreement = args.getBoolean("com.aldevex.SHOW_VOW_AGREEMENT");
        }

        config = BrandConfig.getInstance();
        prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        this.email = prefs.getString("email", "");
        if (TextUtils.isEmpty(this.email)) {
            this.email = prefs.getString("username", "");
        }
        this.password = prefs.getString("password", "");
    }

    /**
     * Back or an outside tap also counts as dismissal for the listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onDismissed();
    }

    /**
     * Uses whatever credentials the fields hold at call time: saved ones, or those from a sign-in.
     */
    protected void startLogin() {
        new LoginTask().execute(email, password);
    }

    protected void setupButtons() {
        // A caller-supplied title wins over the default login title.
        setDialogTitle(customTitle == null ? getString(R.string.vow_login_title) : customTitle);
        Button loginButton = (Button) dialogView.findViewById(R.id.vow_login_button);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSignIn(getActivity());
                }
            });
        }

        Button registerButton = (Button) dialogView.findViewById(R.id.vow_register_button);
        if (registerButton != null) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRegistration(getActivity());
                }
            });
        }

        Button cancel = (Button) dialogView.findViewById(R.id.vow_login_cancel_button);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onDismissed();
                    dismiss();
                }
            });
        }
    }

    /**
     * The terms dialog is created by class name through the application. If it returns null,
     * nothing is shown and termsShown stays false. The terms dialog can't be cancelled by back or
     * outside taps, so agreeing or its cancel choice decides the next step.
     */
    protected void showTermsOfUse() {
        BaseApplication app = BaseApplication.getInstance();
        String dialogName = TermsOfUseDialogFragment.class.getSimpleName();
        TermsOfUseDialogFragment newDialog = (TermsOfUseDialogFragment)app.createFragment(dialogName);
        if (newDialog != null) {
            newDialog.setListener(new TermsOfUseDialogFragment.TermsOfUseListener() {

                @Override
                public void onAgree() {
                    // Passing true makes a successful request end on the email-sent message
                    // instead of next steps.
                    requestRegistrationEmail(true);
                }

                @Override
                public void onCancel() {
                    if (listener != null) listener.onDismissed();
                    dismiss();
                }
            });
            newDialog.setCancelable(false);
            newDialog.setIsAlertDialog(true);
            newDialog.setDialogTitle(customTitle == null ? getString(R.string.vow_agreement_title) : customTitle);
            newDialog.show(getFragmentManager(), dialogName);
            termsShown = true;
        }
    }

    /**
     * OK closes both the next-steps dialog and this one; cancelling the next-steps dialog also
     * closes this one, with one onDismissed each time.
     */
    protected void showNextSteps() {
        BaseDialogFragment newDialog = new BaseDialogFragment() {

            @Override
            protected void setupAlertDialog(AlertDialog.Builder builder) {
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        if (listener != null) listener.onDismissed();
                        dismiss();
                        VowDialogFragment.this.dismiss();
                    }
                });
            }

            @Override
            protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.dialog_vow_next_step, container, false);
                // Brand instruction text, when set, replaces the layout's own text.
                String text = BrandConfig.getInstance().getString("mraVowInstructionText");
                if (!TextUtils.isEmpty(text)) {
                    View nextStepText = view.findViewById(R.id.vow_next_step_text);
                    if (nextStepText != null && nextStepText instanceof TextView) {
                        ((TextView)nextStepText).setText(text);
                    }
                }
                return view;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onDismissed();
                VowDialogFragment.this.dismiss();
            }
        };
        newDialog.setDialogTitle(customTitle == null ? getString(R.string.vow_next_step_title) : customTitle);
        newDialog.setIsAlertDialog(true);
        newDialog.show(getFragmentManager(), "next_steps");
    }

    protected void showDefaultProgress() {
        showProgress(0, 0);
    }

    /**
     * A zero or negative id picks the default title or message. The current content of dialogView
     * is replaced by the progress layout.
     */
    protected void showProgress(int titleResId, int messageResId) {
        setDialogTitle(getString(titleResId > 0 ? titleResId : R.string.vow_progress_title));

        dialogView.removeAllViews();
        dialogView.addView(View.inflate(getContext(), R.layout.dialog_vow_progress, null));

        TextView messageView = (TextView) dialogView.findViewById(R.id.vow_progress_message);
        if (messageView != null) {
            messageView.setText(messageResId > 0 ? messageResId : R.string.vow_request_progress);
        }
    }

    /**
     * Same layout as showProgress but with the spinner hidden. OK appears only when a message id
     * is given; every call here passes one, so the user can always close the result.
     */
    protected void showResult(int titleResId, int messageResId) {
        setDialogTitle(getString(titleResId > 0 ? titleResId : R.string.vow_progress_title));

        dialogView.removeAllViews();
        dialogView.addView(View.inflate(getContext(), R.layout.dialog_vow_progress, null));

        TextView messageView = (TextView) dialogView.findViewById(R.id.vow_progress_message);
        if (messageView != null) {
            messageView.setText(messageResId > 0 ? messageResId : R.string.vow_request_progress);
        }

        View progressSpinner = dialogView.findViewById(R.id.vow_progress_spinner);
        if (progressSpinner != null) progressSpinner.setVisibility(View.GONE);

        Button ok = (Button) dialogView.findViewById(R.id.vow_ok_button);
        if (ok != null) {
            if (messageResId > 0) {
                ok.setVisibility(View.VISIBLE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onDismissed();
                        dismiss();
                    }
                });
            }
            else {
                ok.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A successful sign-in stores the credentials in the fields only, then runs the login check
     * when the agreement is wanted, else jumps to next steps. Cancelling the sign-in leaves this
     * dialog as it was.
     */
    protected void showSignIn(Activity act) {
        try {
            SignInFragment signIn = SignInFragment.newInstance(true);
            signIn.setListener(new SignInFragment.SignInListener() {
                @Override
                public void onRegisterButtonClicked() {
                    showRegistration(getActivity());
                }

                @Override
                public void onSignInSuccessful(String username, String password) {
                    VowDialogFragment.this.email = username;
                    VowDialogFragment.this.password = password;
                    if (showVowAgreement) {
                        startLogin();
                    }
                    else {
                        showNextSteps();
                    }
                }

                @Override
                public void onSignInCancelled() {
                }
            });
            signIn.setDialogTitle(getString(R.string.login));
            signIn.setIsAlertDialog(true);
            signIn.show(getFragmentManager(), "signIn");
        }
        catch(ClassCastException e) {
            Log.e(TAG, "Unable to start SignInFragment because the activity does not implement a SignInListener");
        }
    }

    /**
     * A host activity that implements RegistrationListener takes over, and this dialog's flow
     * doesn't continue. Otherwise success continues here.
     */
    protected void showRegistration(Activity act) {
        try {
            RegistrationDialogFragment reg = new RegistrationDialogFragment();
            if (act instanceof RegistrationDialogFragment.RegistrationListener) {
                reg.setRegistrationListener((RegistrationDialogFragment.RegistrationListener)act);
            }
            else {
                reg.setRegistrationListener(new RegistrationDialogFragment.RegistrationListener() {
                    @Override
                    public void onRegistrationSuccessful() {
                        // When the brand has clients set their own password and none is stored,
                        // the login check would have no password, so the user signs in first.
                        if (BrandConfig.getInstance().getBoolean("mraPasswordSetByClient")) {
                            if (showVowAgreement && TextUtils.isEmpty(password)) {
                                showSignIn(getActivity());
                                return;
                            }
                        }

                        if (showVowAgreement) {
                            startLogin();
                        }
                        else {
                            showNextSteps();
                        }
                    }

                    @Override
                    public void onRegistrationCancelled() {
                    }
                });
            }
            reg.setDialogTitle(getString(R.string.register));
            reg.setIsAlertDialog(true);
            reg.show(getFragmentManager(), "register");
        }
        catch(ClassCastException e) {
            Log.e(TAG, "Unable to start RegistrationFragment because the activity does not implement a RegistrationListener");
        }
    }

    /**
     * Sends the current email and password; sendEmail decides which screen follows a successful
     * request.
     */
    protected void requestRegistrationEmail(boolean sendEmail) {
        RegistrationTask task = new RegistrationTask();
        task.setSendEmail(sendEmail);
        task.execute(email, password);
    }

    /**
     * Checks the stored credentials on a background thread, then picks the next screen on the UI
     * thread.
     */
    protected class LoginTask extends AsyncTask<String, Void, Login> {

        @Override
        protected Login doInBackground(String... params) {
            return checkLogin(params);
        }

        @Override
        protected void onPostExecute(Login result) {
            // A dialog cancelled while checking shows no result.
            if (!isAdded()) {
                return;
            }
            onLoginChecked(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress(0, R.string.vow_checking_registration);
        }

        /**
         * Only a "success" status updates "vowRegistration"; commit writes synchronously, which is
         * acceptable here because this runs off the UI thread. A failed check leaves the old
         * value.
         */
        protected Login checkLogin(String... params) {
            boolean success = false;
            String username = params[0];
            String password = params[1];
            LoginFacade login = new LoginFacade();
            Login resp = login.login(username, password, getContext());
            SharedPreferences.Editor editor = prefs.edit();
            if (resp != null && resp.getStatus() != null && resp.getStatus().equals("success")) {
                editor.putBoolean("vowRegistration", resp.isVowRegistered());
                editor.commit();
            }

            return resp;
        }

        /**
         * Three outcomes: registered closes the dialog with onVowRegistered, not registered leads
         * to terms or next steps, and failure shows an error. Example: showVowAgreement true and
         * mraRequireTermsOnRegistration false go straight to next steps with no VOW request sent.
         */
        protected void onLoginChecked(Login resp) {
            if (resp != null && resp.getStatus() != null) {
                if (resp.getStatus().equals("success")) {
                    if (resp.isVowRegistered()) {
                        if (listener != null) listener.onVowRegistered();
                        dismiss();
                    }
                    else {
                        if (showVowAgreement) {
                            boolean termsRegistration = config.getBoolean("mraRequireTermsOnRegistration");
                            if (!termsRegistration || termsShown) {
                                showNextSteps();
                            }
                            else {
                                showTermsOfUse();
                            }
                        }
                        else {
                            showTermsOfUse();
                        }
                    }
                }
                else {
                    // The duplicate-account case is recognised by this server message text.
                    if (resp.getError().contains("An account already exists with this email address")) {
                        showResult(R.string.vow_error_title, R.string.registration_duplicate);
                    }
                    else {
                        showResult(R.string.vow_error_title, R.string.vow_check_error);
                    }
                }
            }
            else {
                showResult(R.string.vow_error_title, R.string.network_problem);
            }
        }
    }

    /**
     * Sends the VOW request; the result screen depends on sendEmail.
     */
    protected class RegistrationTask extends AsyncTask<String, Void, Boolean> {
        private boolean sendEmail;

        @Override
        protected Boolean doInBackground(String... params) {
            return requestAccount(params);
        }

        /**
         * A dialog already removed shows no result.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isAdded()) {
                return;
            }
            onRegisterResult(result);
        }

        public void setSendEmail(boolean sendEmail) {
            this.sendEmail = sendEmail;
        }

        @Override
        protected void onPreExecute() {
            showDefaultProgress();
        }

        protected Boolean requestAccount(String... params) {
            boolean success = false;
            String email = params[0];
            String password = params[1];
            VowRequestApi api = new VowRequestApi(null);
            ResponseStatus status = new ResponseStatus();
            // On IOException or AldeVexException, status stays the instance created above
            // and goes through the same check.
            try {
                status = api.requestVow(email, password);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (AldeVexException e) {
                e.printStackTrace();
            }

            // Both "success" and "success email" count as success; anything else, including the
            // default status left after an exception, is a failure.
            if (status != null && status.getStatus() != null && (status.getStatus().equals("success") || status.getStatus().equals("success email"))) {
                success = true;
            }
            return success;
        }

        /**
         * The analytics event is logged only on success. Since onAgree passes true, success
         * normally ends on the email-sent message.
         */
        protected void onRegisterResult(Boolean success) {
            if (success) {
                FlurryAgent.logEvent("VowUserRegistrationInitiated");
                if (sendEmail) {
                    showResult(R.string.vow_email_sent_title, R.string.vow_email_sent_message);
                }
                else {
                    showNextSteps();
                }
            }
            else {
                showResult(R.string.vow_error_title, R.string.vow_request_error);
            }
        }
    };


}
