/*
 * Builds and runs a dialog that lets a user ask for information about a home listing or, in
 * showing mode, request a viewing of it. The factory packs the listing, the mode and an optional
 * listing agent into the fragment arguments, and createContentView reads them back to fill the
 * listing summary, the help text and the prefilled contact fields. On submit, validateForm checks
 * the form, handleSubmitClick gathers eleven ordered strings, and RequestSubmitTask posts them as
 * form fields to a brand-configured URL in the background. The chosen date and time, the mode flag
 * and the progress dialog are fields shared by the click handlers, the task and the lifecycle
 * methods, so they survive until submission and across state saves.
 */
package com.aldevex.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.favorites.Session.CredentialField;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.BaseHttpApi;
import com.aldevex.http.SimpleHttpApi;
import com.aldevex.models.Agent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.util.MlsManager;
import com.aldevex.widgets.WebImage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the listener for its own child DatePickerFragment, so a picked date comes back through
 * onDateSelected.
 */
public class RequestInfoFragment extends BaseDialogFragment implements
		DatePickerFragment.DateSelectListener {
	private static final String LOG_TAG = RequestInfoFragment.class.getSimpleName();

	/**
	 * Showing date in epoch milliseconds; 0 means no date has been picked, and it is then sent as
	 * an empty best_date.
	 */
	public long date = 0;
	/**
	 * Chosen time of day ("Morning", "Midday" or "Evening"), null until the user picks one.
	 */
	public String time;
	private IHomeAnnotation annotation;
	/**
	 * True for a showing request, false for a plain info request; it changes the layout, the
	 * validation rules, the submitted fields and the target URL.
	 */
	public boolean showing;
	private String agentName;
	/**
	 * Shared by the task and the lifecycle methods; non-null means a send is in progress, which
	 * onSaveInstanceState records.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Starts as the stored agent id but is replaced by the listing agent's id when that agent's
	 * details drive the help text, and is sent as x_agent_id.
	 */
	private String agentId;
    private View contentView;

	/**
	 * Returns null when the application cannot create the fragment; otherwise reuses any existing
	 * arguments bundle so earlier extras are kept and these three keys are overwritten.
	 */
	public static RequestInfoFragment getInstance(IHomeAnnotation annotation, boolean showing, Agent listingAgent) {
		BaseApplication app = BaseApplication.getInstance();
		RequestInfoFragment fragment = (RequestInfoFragment) app.createFragment(LOG_TAG);

		if (fragment != null) {
			Bundle args = fragment.getArguments();

			if (args == null) {
				args = new Bundle();
			}

			// The parcel needs the concrete HomeAnnotation, so an IHomeAnnotation of any other
			// class fails this cast.
			args.putParcelable("annotation", (HomeAnnotation) annotation);
			args.putBoolean("is_showing", showing);
            args.putSerializable("agent", listingAgent);
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setIsAlertDialog(true);
	}

	/**
	 * Inflates the form, restores any saved date and time, reads the arguments, then picks texts
	 * and wires the buttons; the restore has to happen before setupRequestAShowingOptions, which
	 * shows the saved values on the buttons.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.request_info, container, false);

		if (savedInstanceState != null) {
			date = savedInstanceState.getLong("date");
			time = savedInstanceState.getString("time");
		}

		showing = getArguments().getBoolean("is_showing");
		annotation = (HomeAnnotation) getArguments().getParcelable("annotation");
        Agent listingAgent = (Agent) getArguments().getSerializable("agent");
		SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

        TextView helpText = (TextView) contentView.findViewById(R.id.help_text);
        TextView messageLabel = (TextView) contentView.findViewById(R.id.message_label);
		String helpTextStr;
		String messageLabelStr;
		// Phone shown in the help text falls back from the stored agent phone to the office phone
		// (when office branding is on) or to the agency phone.
		String phoneNumber = prefs.getString("agentPhoneNumber", "");

		if (TextUtils.isEmpty(phoneNumber)) {
			if (BrandConfig.getInstance().getBoolean("mraOfficeBrandingEnabled")) {
				phoneNumber = MlsManager.getInstance().getCurrentOfficePhone();
			} else {
				phoneNumber = BrandConfig.getInstance().getString("AgencyPhoneNumber");
			}
		}

		agentName = prefs.getString("agentName", "");
        agentId = prefs.getString("agentId", "");
		// Splitting an empty name yields one empty string, so index 0 is always present and an
		// empty first name selects one of the later branches.
		String agentFirstName = agentName.split(" ")[0];

		// Three cases: a stored agent name gives branded text, else a listing agent id plus agent
		// details give branded text for that agent, else generic unbranded text; for example, a
		// stored name "Ann Lee" shows the help text with "Ann" and the fallback phone.
		if (!TextUtils.isEmpty(agentFirstName)) {
			helpTextStr = String.format(getString(R.string.request_info_help_text_branded), agentFirstName, phoneNumber);
			messageLabelStr = getString(R.string.request_info_message_branded);
		} else if (!TextUtils.isEmpty(annotation.getListingAgentId()) && listingAgent != null) {
			// If we have the listings given agent information, use that
			// instead.
            agentId = listingAgent.getAgentId();
			agentFirstName = listingAgent.getDisplayNameForDirectory().split(" ")[0];

			String listingAgentPhone = listingAgent.getPrimaryPhone();
			helpTextStr = String.format(getString(R.string.request_info_help_text_branded), agentFirstName,
					!TextUtils.isEmpty(listingAgentPhone) ? listingAgentPhone : phoneNumber);
			messageLabelStr = getString(R.string.request_info_message_branded);
		} else {
			helpTextStr = String.format(getString(R.string.request_info_help_text), phoneNumber);
			messageLabelStr = getString(R.string.request_info_message_unbranded);
		}

		helpText.setText(helpTextStr);
		messageLabel.setText(messageLabelStr);

		if (showing) {
			// The agent question is only offered when no agent name is stored.
			setupRequestAShowingOptions(contentView, !TextUtils.isEmpty(agentName));
		}

		setupHomeInformation(contentView, annotation);
		setupUserInfo(contentView, prefs);

		Button btnSubmit = (Button) contentView.findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The agent-name check is evaluated at click time from the field set above.
				handleSubmitClick(contentView, !TextUtils.isEmpty(agentName));
			}
		});

		Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss(); // done.
			}
		});

        return contentView;
	}

    /**
     * Stores whether a send was in flight so onActivityCreated can show the progress dialog again
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("date", date);
        outState.putString("time", time);
        outState.putBoolean("progress", progressDialog != null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            FragmentActivity activity = getActivity();

            // The recreated dialog can be cancelled, and cancelling it clears the field so a later
            // state save no longer reports a send in progress.
            if (activity != null && savedInstanceState.getBoolean("progress")) {
                progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(
                        R.string.sending_message), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog = null;
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed here so the progress dialog does not remain on screen after the fragment is
        // destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

	/**
	 * Turns the info form into a showing form: a different title, the date and time pickers, the
	 * optional agent section and a required phone.
	 */
	private void setupRequestAShowingOptions(View view, boolean hasAgentName) {
		TextView titleText = (TextView) view.findViewById(R.id.title_text);
		titleText.setText(getString(R.string.request_showing_title_text));

		View timeSection = view.findViewById(R.id.time_section);
		timeSection.setVisibility(View.VISIBLE);

		View agentSection = view.findViewById(R.id.agent_section);

		// The layout may lack an agent section, hence the null check.
		if (agentSection != null && !hasAgentName) {
			agentSection.setVisibility(View.VISIBLE);
		}

		TextView phoneLabel = (TextView) view.findViewById(R.id.phone_label);
		// Marks the phone as required, matching the showing rule in validateForm.
		phoneLabel.append("*");

		Button btnShowingDate = (Button) view.findViewById(R.id.showing_date);

		// Shows a date restored from saved state on the button, e.g. "Friday, Jun 7".
		if (date > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d");
			btnShowingDate.setText(sdf.format(date));
		}

		btnShowingDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseApplication app = BaseApplication.getInstance();
				String name = DatePickerFragment.class.getSimpleName();
				com.aldevex.fragments.DatePickerFragment datePicker = (com.aldevex.fragments.DatePickerFragment) app
						.createFragment(name);
				if (datePicker == null) {
					return;
				}

				// The current time serves both as the default selection when no date has been
				// chosen and as the earliest selectable date, so past days cannot be picked.
				Calendar maxDate = Calendar.getInstance();

				if (date > 0) {
					datePicker.setSelectedDateMillis(date);
				} else {
					datePicker.setSelectedDate(maxDate);
				}

				datePicker.setMinDate(maxDate);
				datePicker.setDateListener(RequestInfoFragment.this);
				datePicker.show(RequestInfoFragment.this.getChildFragmentManager(), name);
			}
		});

		Button btnShowingTime = (Button) view.findViewById(R.id.showing_time);

		if (time != null) {
			btnShowingTime.setText(time);
		}

		btnShowingTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onShowingTimeClicked(v);
			}

		});
	}

	/**
	 * PopupMenu exists only from Honeycomb on, so older devices get a single-choice dialog with
	 * the same three options.
	 */
	public void onShowingTimeClicked(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			showTimePopupMenu(v);
		} else {
			showTimeDialogMenu(v);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void showTimePopupMenu(final View anchor) {
		PopupMenu popup = new PopupMenu(getActivity(), anchor);

		Menu menu = popup.getMenu();
		menu.clear();
		menu.add(1, 1, 0, "Morning");
		menu.add(1, 2, 0, "Midday");
		menu.add(1, 3, 0, "Evening");

		// Setup menu item selection
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();

				if (id == 1) {
					time = "Morning";
				} else if (id == 2) {
					time = "Midday";
				} else if (id == 3) {
					time = "Evening";
				}

				((Button) anchor).setText(time);
				// Returning false reports the click as not consumed; the time and the button text
				// are already set.
				return false;
			}
		});
		// Show the menu
		popup.show();

	}

	/**
	 * Passing -1 as the checked item starts the list with nothing selected; picking an entry
	 * closes the dialog and stores the label by its index.
	 */
	protected void showTimeDialogMenu(final View anchor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select a Time of day...");
		final String[] times = { "Morning", "Midday", "Evening" };
		builder.setSingleChoiceItems(times, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				time = times[item];
				((Button) anchor).setText(time);
			}
		});
		builder.show();

	}


	/**
	 * Returns an empty string when the form is valid, otherwise the message for the first failed
	 * rule, checked in order: names, email, phone, then the agent choice.
	 */
	public String validateForm(View view, boolean hasAgentName) {
		EditText firstName = (EditText) view.findViewById(R.id.first_name);
		EditText lastName = (EditText) view.findViewById(R.id.last_name);
		EditText email = (EditText) view.findViewById(R.id.email);
		String emailText = email.getText().toString();
		EditText phone = (EditText) view.findViewById(R.id.phone);
		String phoneText = phone.getText().toString();

		if (TextUtils.isEmpty(firstName.getText())) {
			return "First name is required.";
		} else if (TextUtils.isEmpty(lastName.getText())) {
			return "Last name is required.";
		} else if (TextUtils.isEmpty(emailText) || !validateEmail(emailText)) {
			return "A valid email is required.";
		} else if (showing && TextUtils.isEmpty(phoneText)) {
			return "A phone number is required.";
		} else if (!TextUtils.isEmpty(phoneText) || showing) {
			if (!validatePhone(phoneText)) {
				return "The phone number entered was not valid. Please make sure to include the area code.";
			}
		}

		// The agent choice only matters for a showing request with no stored agent name.
		if (!showing || hasAgentName) {
			return "";
		}

		// Validate agent selection
		EditText requestAgentNameText = (EditText) view.findViewById(R.id.request_agent_name);
		String agentNameText = (requestAgentNameText != null) ? requestAgentNameText.getText().toString() : null;
		int checkedId = 0;

		// A missing radio group leaves checkedId at 0, which matches neither "nothing checked"
		// (-1) nor the yes button, so the agent check passes.
		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.agent_radio_group);

		if (radioGroup != null) {
			checkedId = radioGroup.getCheckedRadioButtonId();
		}

		if (checkedId == -1) {
			return "Please select an agent option.";
		} else if (checkedId == R.id.agent_yes) {
			if (TextUtils.isEmpty(agentNameText)) {
				return "Please enter your agents name.";
			}
		}

		return "";
	}

	/**
	 * Handles the submit button clicked event.
	 * 
	 * @param view
	 *            The content view holding the form.
	 */
	private void handleSubmitClick(View view, boolean hasAgentName) {
		// Sends only when validation returned an empty string; otherwise the message is shown in
		// an alert and the dialog stays open.
		String error = validateForm(view, hasAgentName);

		if (TextUtils.isEmpty(error)) {
			RequestSubmitTask task = new RequestSubmitTask(getActivity());

			EditText firstName = (EditText) view.findViewById(R.id.first_name);
			EditText lastName = (EditText) view.findViewById(R.id.last_name);
			EditText email = (EditText) view.findViewById(R.id.email);
			EditText phone = (EditText) view.findViewById(R.id.phone);
			EditText message = (EditText) view.findViewById(R.id.message_text);

			String firstNameText = firstName.getText().toString();
			String lastNameText = lastName.getText().toString();
			String emailText = email.getText().toString();
			String phoneText = phone.getText().toString();
			String messageText = message.getText().toString();
			String bestDaytext = "";
			String bestTimeText = "";
			String agentNameText = "";
			String exclusiveWithBroker = "";
			String exclusiveAgent = "";

			if (showing) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Formats the picked date as yyyy-MM-dd, or sends an empty string when none was
				// picked.
				bestDaytext = (date != 0) ? sdf.format(date) : "";
				bestTimeText = time;

				RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.agent_radio_group);

				if (radioGroup != null) {
					int checkedId = radioGroup.getCheckedRadioButtonId();

					// A stored agent name counts as "yes" whatever the radio choice; the typed
					// name is read only when nothing is stored, and exclusiveWithBroker stays
					// empty for the plain "no" option.
					if (checkedId == R.id.agent_yes || !TextUtils.isEmpty(agentName)) {
						if (TextUtils.isEmpty(agentName)) {
							EditText requestAgentNameText = (EditText) view
									.findViewById(R.id.request_agent_name);
							agentNameText = requestAgentNameText.getText().toString();
						} else {
							agentNameText = agentName;
						}

						exclusiveWithBroker = "1";
						exclusiveAgent = "yes";
					} else if (checkedId == R.id.agent_no_other_company) {
						exclusiveWithBroker = "0";
						exclusiveAgent = "company";
					} else if (checkedId == R.id.agent_no) {
						exclusiveAgent = "no";
					}
				}

				// Array positions must match the field order in submitRequest: names, email,
				// phone, message, date, time, broker flag, agent name, agent option, agent id.
				task.execute(new String[] { firstNameText, lastNameText, emailText, phoneText, messageText, bestDaytext, bestTimeText,
						exclusiveWithBroker, TextUtils.isEmpty(agentNameText) ? agentName : agentNameText,
								exclusiveAgent, agentId });
			} else {
				// Request info, no extra data
                task.execute(new String[] { firstNameText, lastNameText, emailText, phoneText, messageText, "", "", exclusiveWithBroker,
                        agentNameText, exclusiveAgent, agentId });
			}
		} else {
			Context context = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(getResources().getString(R.string.error));
			builder.setMessage(error);
			builder.setNeutralButton("Ok", null);
			builder.show();

			Log.d(LOG_TAG, "error = " + error);
		}

	}

	/**
	 * Raw AsyncTask whose single argument is the String[] built in handleSubmitClick, producing a
	 * Boolean success flag for onSubmitResult.
	 */
	private class RequestSubmitTask extends AsyncTask {

		private Context context;

		public RequestSubmitTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

			// Non-cancelable while the request runs; onSubmitResult dismisses it and clears the
			// shared field.
			progressDialog = ProgressDialog.show(context, "",
					context.getResources().getString(R.string.sending_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected Object doInBackground(Object... data) {
			// execute passes the String[] itself as the varargs array, so this cast recovers the
			// eleven values.
			String[] args = (String[]) data;
			return submitRequest(args);
		}

		@Override
        protected void onPostExecute(Object result) {
			onSubmitResult((Boolean) result);
		}

		protected Boolean submitRequest(String... params) {
			// Maps each positional value to its named POST field, so reordering the array in
			// handleSubmitClick changes what the server receives.
			String url = getUrl(annotation, showing);
			NameValuePair[] data = { new BasicNameValuePair("first_name", params[0]),
					new BasicNameValuePair("last_name", params[1]),
					new BasicNameValuePair("email_address", params[2]),
					new BasicNameValuePair("phone", params[3]),
					new BasicNameValuePair("message", params[4]),
					new BasicNameValuePair("best_date", params[5]),
					new BasicNameValuePair("best_time", params[6]),
					new BasicNameValuePair("exclusive_with_broker", params[7]),
					new BasicNameValuePair("agent_name", params[8]), new BasicNameValuePair("exclusive_agent", params[9]),
					new BasicNameValuePair("x_agent_id", params[10]) }; // agent id

			SimpleHttpApi api;

			// Any exception while creating, sending or checking the request is logged and turned
			// into a false result.
			try {
				api = new SimpleHttpApi(BaseHttpApi.createClient());
				HttpPost request = api.createPostRequest(url, data);
				Log.d(LOG_TAG, "request url = " + request.getURI().toString());
                com.aldevex.http.HttpResponse response = api.execute(request);
                response.checkResponse(); // this will throw an exception on fail
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * Runs on the UI thread after the send; it clears the progress dialog first so a state
		 * save from here on no longer records a send in progress.
		 */
		protected void onSubmitResult(Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// context is the fragment's current activity, or null once the fragment is detached.
			Context context = getActivity();
			// Skips the result dialog when the fragment has lost its activity or the activity is
			// closing.
			if (context != null && !getActivity().isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				if (result) {
					builder.setTitle(context.getResources().getString(R.string.success));
					builder.setMessage(context.getString(R.string.success_message));

					Map<String, String> event = new HashMap<String, String>();
					event.put("mlsNumber", RequestInfoFragment.this.annotation.getMlsNumber());
					com.flurry.android.FlurryAgent.logEvent(
							RequestInfoFragment.this.showing ? "RequestAShowingSuccessfullySubmitted" : "RequestInfoSuccessfullySubmitted", event);
				} else {
					builder.setTitle(context.getResources().getString(R.string.error));
					builder.setMessage(context.getString(R.string.error_message));
				}

				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a success closes the request dialog; after a failure the form stays
						// open with its entries, so the user can retry.
						if (result) {
							RequestInfoFragment.this.dismiss();
						}
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Fills the listing summary and, for info requests, a default message naming the address and
	 * MLS number.
	 */
	private void setupHomeInformation(View view, IHomeAnnotation annotation) {
		String imageUrl = annotation.getImageUrl();
		String mlsNumber = annotation.getMlsNumber();
		String address = annotation.getAddress();
		String address2 = annotation.getCity() + ", " + annotation.getState() + " " + annotation.getZipCode();
		String bedsText = "";
		String sqftText = "";
		String baText = "";

		if (annotation.getBedrooms() > 0) {
			bedsText = Integer.toString(annotation.getBedrooms()) + " bd";
		}

		if (annotation.getFinishedSquareFeet() > 0) {
			sqftText = annotation.getFinishedSquareFeetAsString() + " sf";
		}

		if (annotation.getBathrooms() > 0) {
			// Fractional bath counts keep their decimals and whole counts drop them: 2.5 gives
			// "2.5 ba", 2.0 gives "2 ba".
			if ((int) annotation.getBathrooms() < annotation.getBathrooms()) {
				baText = Double.toString(annotation.getBathrooms());
			} else {
				baText = Integer.toString((int) annotation.getBathrooms());
			}

			baText += " ba";

			if (!TextUtils.isEmpty(sqftText)) {
				baText += " | ";
			}
		}

		String basicInfoText = bedsText;

		// Joins the parts with " | " only between non-empty parts; 3 beds, 2 baths and sqft "1500"
		// give "3 bd | 2 ba | 1500 sf", and with no baths "3 bd | 1500 sf".
		if (!TextUtils.isEmpty(bedsText) && (!TextUtils.isEmpty(sqftText) || !TextUtils.isEmpty(baText))) {
			basicInfoText += " | ";
		}

		basicInfoText += baText + sqftText;

        WebImage thumbnailImage = (WebImage) view.findViewById(R.id.thumbnail);
        thumbnailImage.setLoadingDrawable(null); // no loading image
		thumbnailImage.loadImage(imageUrl);

		TextView priceText = (TextView) view.findViewById(R.id.price);
		priceText.setText(annotation.getListingPriceAsString());

		TextView address1Text = (TextView) view.findViewById(R.id.address1);
		address1Text.setText(annotation.getAddress());

		TextView address2Text = (TextView) view.findViewById(R.id.address2);
		address2Text.setText(address2);

		TextView mlsNumberText = (TextView) view.findViewById(R.id.mls_number);
		mlsNumberText.setText("MLS #: " + mlsNumber);

		if (TextUtils.isEmpty(basicInfoText)) {
			view.findViewById(R.id.basic_info).setVisibility(View.GONE);
		} else {
			TextView basicInfo = (TextView) view.findViewById(R.id.basic_info);
			basicInfo.setText(basicInfoText);
		}

		// Showing requests leave the message blank; info requests get a sentence built from the
		// address, city line and MLS number.
		if (!showing) {
			EditText messageText = (EditText) view.findViewById(R.id.message_text);
			messageText.setText(String.format(
					"I am interested in the property located at %s, %s. The MLS# is %s.", address,
					address2, mlsNumber));
		}
	}

	/**
	 * Prefills email, first and last name from the session and preferences, leaving each field as
	 * laid out when the stored value is empty or the field is absent.
	 */
	private void setupUserInfo(View view, SharedPreferences prefs) {
		EditText emailText = (EditText) view.findViewById(R.id.email);
		EditText firstNameText = (EditText) view.findViewById(R.id.first_name);
		EditText lastNameText = (EditText) view.findViewById(R.id.last_name);

        String email = CredentialField.EMAIL.getValue();

		if (emailText != null && !TextUtils.isEmpty(email)) {
			emailText.setText(email);
		}

		String firstName = prefs.getString("firstName", "");

		if (firstNameText != null && !TextUtils.isEmpty(firstName)) {
			firstNameText.setText(firstName);
		} 

		String lastName = prefs.getString("lasstName", "");

		if (lastNameText != null && !TextUtils.isEmpty(lastName)) {
			lastNameText.setText(lastName);
		}
	}

	protected boolean validatePhone(String phoneNumber) {
		// Strips every non-digit, then requires at least ten digits, so "(555) 123-4567" passes
		// and a seven-digit local number fails.
		phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
		Pattern pattern = Pattern.compile("[0-9]{10,}");
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}

	protected boolean validateEmail(String email) {
		Pattern pattern = Pattern.compile(".{1,}@.*\\..{2,}");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Called by the date picker with the chosen day; it updates both the button label and the
	 * stored milliseconds used at submit time.
	 */
	@Override
	public void onDateSelected(DatePickerFragment datePicker, Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d");
		Button btnShowingDate = (Button) contentView.findViewById(R.id.showing_date);
		btnShowingDate.setText(sdf.format(calendar.getTime()));
		date = calendar.getTimeInMillis();
	}

    protected String getUrl(IHomeAnnotation annotation, boolean isAShowingRequest) {
        BrandConfig brand = BrandConfig.getInstance();
        String baseUrlKey = isAShowingRequest ? "mraRequestAShowingUrl" : "mraRequestInfoUrl";
        // Picks the showing or info base URL from the brand config and appends the listing's MLS
        // id and MLS number as two path segments, e.g. base + "/" + mlsId + "/" + mlsNumber.
        return String.format(brand.getString(baseUrlKey) + "/%s/%s", annotation.getMlsId(), annotation.getMlsNumber());
    }

}
