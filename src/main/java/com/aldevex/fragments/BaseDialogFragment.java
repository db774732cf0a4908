/*
 * Base class for the app's dialog fragments: it builds a themed context on attach and takes the
 * content view from each subclass's createContentView. When alertDialog is set and the fragment is
 * shown as a dialog, that content goes into an AlertDialog; otherwise it is returned as the
 * fragment's view inside a generic dialog or layout. The title and the alert flag are saved and
 * restored across recreation. The error and login alert helpers keep the dialog they show in
 * currentDialog, and onDestroyView dismisses it.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.activities.MainMenuActivity;
import com.aldevex.config.BrandConfig;

public abstract class BaseDialogFragment extends DialogFragment {
	/**
	 * Null until onAttach runs; getContext returns this wrapper, so subclasses calling it before
	 * attach get null.
	 */
	private ContextThemeWrapper themedContext;
	private boolean alertDialog = false;
	private AlertDialog currentDialog;
	private String dialogTitle;
	
	protected BaseDialogFragment() {
	}
	
	public boolean isAlertDialog() {
		return alertDialog;
	}

	public void setIsAlertDialog(boolean alertDialog) {
		this.alertDialog = alertDialog;
	}
	
	public String getDialogTitle() {
		return dialogTitle;
	}
	
	public void setDialogTitle(String title) {
		this.dialogTitle = title;
		
		if (getDialog() != null) {
			getDialog().setTitle(title);
		}
	}
	
	protected Context getContext() {
		return themedContext;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The theme follows alertDialog as it stands when the fragment attaches, and onAttach runs
		// before onCreate.
		final int theme = (alertDialog) ? R.style.FragmentDialog_Alert : R.style.FragmentDialog;
		themedContext = new ContextThemeWrapper(activity, theme);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// In alert mode the content is already placed in the AlertDialog by createAlertDialog, so
		// the base implementation runs instead of inflating the content a second time.
		final boolean useAlertDialog = getShowsDialog() && alertDialog;
		
		if (useAlertDialog) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			// Cloning the inflater onto the themed context makes the layout inflate with the
			// FragmentDialog theme rather than the activity's theme.
			return createContentView(inflater.cloneInContext(themedContext), container, savedInstanceState);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			dialogTitle = savedInstanceState.getString("title");
			
			// A missing saved title comes back as null and is turned into "", so later isEmpty
			// checks and setTitle never see null.
			if (TextUtils.isEmpty(dialogTitle)) {
				dialogTitle = "";
			}
			
			alertDialog = savedInstanceState.getBoolean("alert_dialog");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", dialogTitle);
		outState.putBoolean("alert_dialog", alertDialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Chooses the builder from the flag. FeedbackDialogFragment, for example, sets it in
		// onCreate, so it always gets createAlertDialog.
		return (alertDialog) ? createAlertDialog(savedInstanceState) : createGenericDialog(savedInstanceState);
	}

	protected Dialog createAlertDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
		final LayoutInflater factory = LayoutInflater.from(themedContext);
		final View view = createContentView(factory, null, savedInstanceState);
		builder.setView(view);
		
		// With no title set, the AlertDialog is built without a title area at all.
		if (!TextUtils.isEmpty(dialogTitle)) {
			builder.setTitle(dialogTitle);
		}

		setupAlertDialog(builder);
		return builder.create();
	}

	protected Dialog createGenericDialog(Bundle savedInstanceState) {
		// An empty title selects STYLE_NO_TITLE. setStyle must run before super.onCreateDialog,
		// because the base class builds the dialog with the theme set here.
		final int style = (TextUtils.isEmpty(dialogTitle)) ? DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL;
		setStyle(style, R.style.FragmentDialog);
	    final Dialog dialog = super.onCreateDialog(savedInstanceState);
	    
	    if (!TextUtils.isEmpty(dialogTitle)) {
	    	dialog.setTitle(dialogTitle);
	    }
	    
	    return dialog;
	}

	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);

	protected void showErrorDialog(String message, final boolean finishActivity) {
		showErrorDialog(getString(R.string.error), message, finishActivity);
	}
	
	protected void showErrorDialog(String title, String message, final boolean finishActivity) {
		if (getActivity() != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			// Pressing OK finishes the host activity only when finishActivity is true; otherwise
			// it just closes the alert.
			alert.setTitle(title).setMessage(message).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (finishActivity) {
						getActivity().finish();
					}
				}});
			currentDialog = alert.create();
			currentDialog.show();
			
			final BrandConfig config = BrandConfig.getInstance();
			
			if (config.getBoolean("mraUseBrandedDialogColors")) {
				final int primaryColor = getResources().getColor(R.color.primary_color);
				config.tintDialogTitle(getResources(), currentDialog, primaryColor);
			}
		}
	}
	
	protected void showLoginAlertDialog(int title, int message) {
		if (getActivity() != null) {
			showLoginAlertDialog(title, getActivity().getString(message));
		}
	}
	
	protected void showLoginAlertDialog(int title, String message) {
		if (getActivity() != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			// The alert cannot be cancelled, so the only way out is OK, which opens the login
			// activity, or the main menu when that class cannot be found. The activity is started
			// for a result with request code 1.
			alert.setTitle(title).setMessage(message).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					
					try {
						intent = new Intent(
							getActivity(),
							(BaseApplication.getInstance().findClass("activities.AgentLoginActivity")));
					} catch (ClassNotFoundException e) {
						// fall back to the main menu when no login activity is available
						intent = new Intent(getActivity(), MainMenuActivity.class);
					}
					getActivity().startActivityForResult(intent, 1);
				}}).setCancelable(false);
			currentDialog = alert.create();
			currentDialog.show();
			
			final BrandConfig config = BrandConfig.getInstance();
			
			if (config.getBoolean("mraUseBrandedDialogColors")) {
				final int primaryColor = getResources().getColor(R.color.primary_color);
				config.tintDialogTitle(getResources(), currentDialog, primaryColor);
			}
		}
	}
	
	
	/**
	 * Hook for subclasses to add buttons or other settings to the builder before createAlertDialog
	 * builds the dialog; it does nothing by default.
	 */
	protected void setupAlertDialog(AlertDialog.Builder builder) {
	}
	
	@Override
	public void onDestroyView() {
		// Dismisses any helper alert that is still showing, so it does not outlive the fragment's
		// view.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		
		// For a retained instance, clearing the dismiss message stops the dialog's teardown, for
		// example on rotation, from also dismissing the fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		
		super.onDestroyView();
	}
}
