/*
 * Loads one listing's editable fields from either the Fusion service or the Spark API and shows
 * them as tappable text views. Each edit is sent back through the same service, though the Spark
 * path sends only price edits. onCreate starts a SaveListingTask with no edit type, which fetches
 * the listing in the background and then calls populateViews. Tapping a field opens an edit dialog
 * or a date picker, and the chosen value starts another SaveListingTask carrying the edit type. On
 * success that task rewrites only the changed view and logs an analytics event with the old and
 * new values. The fusionListing and sparkListing fields are shared by the background fetch and the
 * UI code.
 */
package com.aldevex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.apis.fusion.Fusion;
import com.aldevex.apis.fusion.model.FusionHomeAnnotation;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.apis.spark.models.SparkHomeAnnotation;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.DatePickerFragment;
import com.aldevex.fragments.EditListingDialogFragment;
import com.aldevex.fragments.EditListingDialogFragment.EditType;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.IHomeAnnotation;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class EditListingActivity extends BaseFragmentActivity implements EditListingDialogFragment.EditListener {

	private static final String TAG = EditListingActivity.class.getSimpleName();
	// Only one of these is set, by the fetch in SaveListingTask: fusionListing when a Fusion API
	// root is configured, sparkListing otherwise. Both stay null until the first task finishes,
	// which is why populateViews runs only after it.
	private SparkHomeAnnotation sparkListing;
	private FusionHomeAnnotation fusionListing;

	// Read from the launching intent. Its MLS number keys the Fusion fetch, the Fusion save and
	// analytics, its property UID keys the Spark fetch, and its status gates price edits.
	private IHomeAnnotation annotation;

	private TextView priceView;
	private TextView agentRemarksView;
	private TextView agentRemarks2View;
	private TextView publicRemarksView;
	private TextView publicRemarks2View;
	private TextView expirationDateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_listing);
		// The launching intent must carry this extra, since the next lines dereference the result.
		annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
		
		Map<String, String> listingMap = new HashMap<String, String>();
		listingMap.put("Listing information", annotation.getMlsNumber());
		FlurryAgent.logEvent("EditListingClicked", listingMap);

		// The no-argument task means load, not save: editType and newValue are both null, so
		// saveListing fetches the listing and onSaveComplete then calls populateViews.
		new SaveListingTask().execute(new Void[0]);
	}

	// Each field is rendered as a bold label plus its value through Html.fromHtml. When there is
	// no Fusion listing, fields the Spark model does not supply here fall back to an empty string.
	private void populateViews()
	{
		//load listing data into the activity views
		priceView = (TextView) this.findViewById(R.id.edit_price);
		if (priceView != null) {
			String price;
			if(fusionListing != null) {
				price = fusionListing.getPrice();
			} else {
				price = sparkListing.getStandardFields().getDisplayListPrice();
			}
			priceView.setText(Html.fromHtml("<b>Price:</b> " + price));
			priceView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Any status whose string differs from the ACTIVE status name blocks price
					// editing and shows an error instead.
					if(!annotation.getStatus().equals(HomeOptions.PropertyStatus.ACTIVE.getName())) {
						showErrorDialog("A listing's status must be set to Active before the price can be modified.", false);
					} else {
						TextView editPrice = (TextView) v;
						String enteredText = editPrice.getText().toString();
						// The view's plain text keeps the label and currency formatting, so every
						// non-digit is stripped. For example, "Price: $250,000" becomes "250000",
						// which is the form the save and the PRICE branch of onSaveComplete
						// expect.
						enteredText = enteredText.replaceAll("[^\\d]", "");
						showEditDialog(EditType.PRICE, "Edit Price", enteredText);
					}
				}

			});
		}

		agentRemarksView = (TextView) this.findViewById(R.id.edit_agent_remarks);
		if (agentRemarksView != null) {
			String agentRemarks;
			if(fusionListing != null) {
				agentRemarks = fusionListing.getAgentRemarks();
			} else {
				agentRemarks = "";
			}

			agentRemarksView.setText(Html.fromHtml("<b>Agent Remarks:</b> " + agentRemarks));
			agentRemarksView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					TextView editPrice = (TextView) v;
					String enteredText = editPrice.getText().toString();
					// getText().toString() drops the bold markup but keeps the label text, so
					// removing the label leaves just the remark for the dialog to edit.
					enteredText = enteredText.replaceAll("Agent Remarks: ", "");
					showEditDialog(EditType.AGENT_REMARKS, "Edit Agent Remarks", enteredText);
				}

			});
		}

		agentRemarks2View = (TextView) this.findViewById(R.id.edit_agent_remarks_2);
		if (agentRemarks2View != null) {
			String agentRemarks2;
			if(fusionListing != null) {
				agentRemarks2 = fusionListing.getAgentRemarks2();
			} else {
				agentRemarks2 = "";
			}

			agentRemarks2View.setText(Html.fromHtml("<b>Agent Remarks 2:</b> " + agentRemarks2));
			agentRemarks2View.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					TextView editPrice = (TextView) v;
					String enteredText = editPrice.getText().toString();
					enteredText = enteredText.replaceAll("Agent Remarks 2: ", "");
					showEditDialog(EditType.AGENT_REMARKS_2, "Edit Agent Remarks 2", enteredText);
				}

			});
		}

		publicRemarksView = (TextView) this.findViewById(R.id.edit_public_remarks);
		if (publicRemarksView != null) {
			String publicRemarks;
			if(fusionListing != null) {
				publicRemarks = fusionListing.getPublicRemarks();
			} else {
				publicRemarks = sparkListing.getStandardFields().getPublicRemarks();
			}
			publicRemarksView.setText(Html.fromHtml("<b>Public Remarks:</b> " + publicRemarks));
			publicRemarksView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					TextView editPrice = (TextView) v;
					String enteredText = editPrice.getText().toString();
					enteredText = enteredText.replaceAll("Public Remarks: ", "");
					showEditDialog(EditType.PUBLIC_REMARKS, "Edit Public Remarks", enteredText);
				}

			});
		}

		publicRemarks2View = (TextView) this.findViewById(R.id.edit_public_remarks_2);
		if (publicRemarks2View != null) {
			String publicRemarks2;
			if(fusionListing != null) {
				publicRemarks2 = fusionListing.getPublicRemarks2();
			} else {
				publicRemarks2 = "";
			}
			publicRemarks2View.setText(Html.fromHtml("<b>Public Remarks 2:</b> " + publicRemarks2));
			publicRemarks2View.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					TextView editPrice = (TextView) v;
					String enteredText = editPrice.getText().toString();
					enteredText = enteredText.replaceAll("Public Remarks 2: ", "");
					showEditDialog(EditType.PUBLIC_REMARKS_2, "Edit Public Remarks 2", enteredText);
				}

			});
		}

		expirationDateView = (TextView) this.findViewById(R.id.edit_expiration_date);
		if (expirationDateView != null) {
			String expirationDate;
			if(fusionListing != null) {
				expirationDate = fusionListing.getDisplayExpirationDate();
			} else {
				expirationDate = "";
			}
			expirationDateView.setText(Html.fromHtml("<b>Expiration Date:</b> " + expirationDate));
			expirationDateView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The expiration date is edited with a date picker rather than the text
					// dialog, and its result goes straight to a SaveListingTask.
					showExpirationDatePicker("Edit Expiration Date");
				}

			});
		}

		View editPhotosView = findViewById(R.id.edit_photos);
		if(editPhotosView != null) {
			editPhotosView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					try {
						BaseApplication application = BaseApplication.getInstance();
						// The photos activity is resolved by name through
						// BaseApplication.findClass. If it cannot be found, the error is only
						// logged and no screen opens.
						Intent photosIntent = new Intent(EditListingActivity.this, application.findClass("activities.ListingPhotosActivity"));
						photosIntent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);
						startActivity(photosIntent);
						
						Map<String, String> listingPhotoMap = new HashMap<String, String>();
						listingPhotoMap.put("Listing Information", annotation.getMlsNumber());
						// This event is logged as soon as the photos screen is launched, not when
						// its result comes back.
						FlurryAgent.logEvent("ListingPhotosChanged", listingPhotoMap);
					} catch (ClassNotFoundException e) {
						Log.e(TAG, "Unable to find ListingPhotosActivity.", e);
					}
				}
			});
		}
	}

	// The dialog reports the confirmed value back through onValueEdited on this activity, because
	// it is registered here as the listener.
	private void showEditDialog(EditType editType, String title, String text)
	{
		EditListingDialogFragment editField = EditListingDialogFragment.newInstance(editType, text);
		editField.setDialogTitle(title);
		editField.setEditListener(this);
		editField.show(getSupportFragmentManager(), "edit_field");
	}

	private void showExpirationDatePicker(String title)
	{
		DatePickerFragment datePicker = new DatePickerFragment();
		datePicker.setDialogTitle(title);
		// Without a Fusion listing (Spark) the picker opens on today.
		if (fusionListing != null) datePicker.setSelectedDate(fusionListing.getExpirationDate());
		// Dates before the current time cannot be selected.
		datePicker.setMinDateMillis(System.currentTimeMillis());
		datePicker.setDateListener(new DatePickerFragment.DateSelectListener() {

			@Override
			public void onDateSelected(
					DatePickerFragment dialog,
					Calendar selectedDate) {
				// Produces zero-padded month/day followed by the four-digit year. For example,
				// month 3 and day 5 give "03/05/" followed by the year, and this string is what
				// gets saved and later displayed.
				SimpleDateFormat expDateFormat = new SimpleDateFormat("MM/dd/yyyy");
				String expDate = expDateFormat.format(selectedDate.getTime());
				new SaveListingTask(EditType.EXPIRATION_DATE, expDate).execute(new Void[0]);
			}

		});
		datePicker.show(getSupportFragmentManager(), "date_dialog");
	}

	@Override
	public void onValueEdited(EditType type, String newValue) {
		new SaveListingTask(type, newValue).execute(new Void[0]);
	}

	// A null editType and null newValue mean fetch the listing; otherwise the task saves one
	// field. The background step returns an Exception or null, and onPostExecute hands it to
	// onSaveComplete on the UI thread.
	private class SaveListingTask extends AsyncTask {

		private EditType editType;
		private String newValue;
		ProgressDialog progressDialog;

		public SaveListingTask() {
			this.editType = null;
			this.newValue = null;
		}

		public SaveListingTask(EditType editType, String newValue) {
			super();
			this.editType = editType;
			this.newValue = newValue;
		}

		@Override
		protected void onPreExecute() {
			// Shown for both fetching and saving, and dismissed in onSaveComplete whatever the
			// outcome.
			progressDialog = ProgressDialog.show(EditListingActivity.this, "", getString(R.string.saving_listing));			
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return saveListing((Void[])params);
		}

		@Override
		protected void onPostExecute(Object error) {
			onSaveComplete((Exception) error);
		}

		protected Exception saveListing(Void... args)
		{
			Exception error = null;

			try {
				if(editType == null && newValue == null) {
					// The backend is chosen by whether mraFusionApiRoot is configured. The save
					// branch repeats the same check, so a listing is always saved to the service
					// it was fetched from.
					if(BrandConfig.getInstance().getString("mraFusionApiRoot") != null)
					{
						fusionListing = Fusion.getInstance().getHomeAnnotation(annotation.getMlsNumber());
					} else {
						SparkHomeAnnotation listing = SparkApi.getInstance().getService().getListing(annotation.getPropertyUid());
						sparkListing = listing;
					}
				} else {
					if(BrandConfig.getInstance().getString("mraFusionApiRoot") != null) {
						Bundle fusionConfig = BrandConfig.getInstance().getBundle("mraFusionConfig");
						HashMap<String, String> listingParams = new HashMap<String, String>();
						// The Fusion field name is looked up in the mraFusionConfig bundle under
						// the edit type's name, so each EditType used here needs an entry there.
						// If an entry is missing, Bundle.getString returns null and null becomes
						// the map key.
						listingParams.put(fusionConfig.getString(editType.getName()), newValue);
						Fusion.getInstance().saveSearch(annotation.getMlsNumber(), listingParams, true);
					} else {
						// On the Spark path only price edits are sent. Other edit types send no
						// request and report that the listing was not saved.
						if(editType == EditType.PRICE) {
							// The value is inserted as a JSON string; for example, "250000" gives
							// {"D": { "ListPrice": "250000" }}. The listing id comes from
							// sparkListing, which the earlier fetch set.
							String patchBody = "{\n\"D\": { \"ListPrice\": \"" + newValue + "\" }\n}";
							SparkApi.getInstance().patch("/listings/" + sparkListing.getId(), patchBody, null);
						} else {
							error = new Exception(getString(R.string.unable_to_write_database));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Every exception, including network failures, is returned instead of thrown, so
				// the UI thread can report it.
				error = e;
			}

			return error;
		}

		protected void onSaveComplete(Exception error)
		{
			// Dismissed first so that error dialogs and updated views are not hidden behind the
			// spinner.
			if (progressDialog != null)
				progressDialog.dismiss();
			
			if (error != null) {
				// An expired session asks the user to log in again instead of showing the raw
				// exception message.
				if(SparkApi.isSessionExpired(error))
				{
					showLoginAlertDialog(
							R.string.error,
							R.string.inactivity_login_message
							);
				} else {
					showErrorDialog(error.getMessage(), false);
				}
			} else {
				if(editType == null && newValue == null) {
					populateViews();
				} else {
					if(editType != null) {
						Map<String, String> listingMap = new HashMap<String, String>();
						listingMap.put("Listing information", annotation.getMlsNumber());
						switch(editType) {
						case PRICE:
							// The previous value comes from the listing fetched at load time. The
							// listing objects are not refreshed after a save, so after repeated
							// edits this is the value from the original load.
							listingMap.put("Previous Price", (fusionListing != null) ? fusionListing.getPrice() : sparkListing.getStandardFields().getDisplayListPrice());
							NumberFormat formatter = NumberFormat.getCurrencyInstance();
							// newValue must be a plain integer string that fits in an int. In a
							// locale such as en-US, 250000 formats as "$250,000.00", and cutting
							// the last three characters leaves "$250,000".
							String formattedValue = formatter.format(Integer.parseInt(newValue));
							formattedValue = formattedValue.substring(0, formattedValue.length() - 3);
							priceView.setText(Html.fromHtml("<b>Price:</b> " + formattedValue));
							listingMap.put("New Price", formattedValue);
							FlurryAgent.logEvent("ListingPriceChanged", listingMap);
							break;
						case AGENT_REMARKS:
							// Without a Fusion listing there is no stored agent remark, so the
							// previous value is logged as empty.
							listingMap.put("Previous Agent Remark", (fusionListing != null) ? fusionListing.getAgentRemarks() : "");
							agentRemarksView.setText(Html.fromHtml("<b>Agent Remarks:</b> " + newValue));
							listingMap.put("New Agent Remarks", newValue);
							FlurryAgent.logEvent("ListingAgentRemarksChanged", listingMap);
							break;
						case AGENT_REMARKS_2:
							listingMap.put("Previous Agent Remark 2", (fusionListing != null) ? fusionListing.getAgentRemarks2() : "");
							agentRemarks2View.setText(Html.fromHtml("<b>Agent Remarks 2:</b> " + newValue));
							listingMap.put("New Agent Remarks 2", newValue);
							FlurryAgent.logEvent("ListingAgentRemarks2Changed", listingMap);
							break;
						case PUBLIC_REMARKS:
							listingMap.put("Previous Public Remarks", (fusionListing != null) ? fusionListing.getPublicRemarks() : sparkListing.getStandardFields().getPublicRemarks());
							publicRemarksView.setText(Html.fromHtml("<b>Public Remarks:</b> " + newValue));
							listingMap.put("New Public Remarks", newValue);
							FlurryAgent.logEvent("ListingPublicRemarksChanged", listingMap);
							break;
						case PUBLIC_REMARKS_2:
							listingMap.put("Previous Public Remarks 2", (fusionListing != null) ? fusionListing.getPublicRemarks2() : "");
							publicRemarks2View.setText(Html.fromHtml("<b>Public Remarks 2:</b> " + newValue));
							listingMap.put("New Public Remarks 2", newValue);
							FlurryAgent.logEvent("ListingPublicRemarks2Changed", listingMap);
							break;
						case EXPIRATION_DATE:
							listingMap.put("Previous Expiration Date", (fusionListing != null) ? fusionListing.getDisplayExpirationDate() : "");
							expirationDateView.setText(Html.fromHtml("<b>Expiration Date:</b> " + newValue));
							listingMap.put("New Expiration Date", newValue);
							FlurryAgent.logEvent("ListingExpirationDateChanged", listingMap);
							break;
						}
					}
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled. RESULT_OK reloads the listing; RESULT_CANCELED sends the
		// user to the agent login screen, or to the main menu if that class is not found.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK)
			{
				new SaveListingTask().execute(new Void[0]);
			} else if (resultCode == RESULT_CANCELED) {
				Intent loginIntent = null;
				try
				{
					BaseApplication application = BaseApplication.getInstance();
					Class webPropertyActivityClass = application.findClass("activities.AgentLoginActivity");
					loginIntent = new Intent(this, webPropertyActivityClass);
				} catch (ClassNotFoundException cnfe) {
					// couldn't find it
					Log.e(TAG, "Web property activity class not found");
					loginIntent = new Intent(this, MainMenuActivity.class);
				}
				// CLEAR_TOP finishes any activities above the target if it is already in the back
				// stack.
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
			}
			break;
		}
	}
}
