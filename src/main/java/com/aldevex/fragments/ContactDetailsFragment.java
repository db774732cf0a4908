/*
 * Shows one contact's details in a fragment that can also run as a dialog, and turns its buttons
 * into calls, emails, edits and property-list searches. The contact comes from setContact, from
 * saved instance state, or from ContactLoadTask. onActivityCreated starts that task through
 * loadContact only while contactLoaded is false, so setContactId has to run before the activity is
 * created. Once a contact is present, showContactDetails feeds populateDetails, which fills the
 * layout and wires every button. List buttons go through createListClickListener, which either
 * reads the lists already on the contact or fetches them with ContactListLoadTask. Both paths end
 * in showPropertyResults, which builds a FilterCriteria and hands it to the listener or to the map
 * activity.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.EditContactActivity;
import com.aldevex.activities.SavedSearchesActivity;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraContact;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.PropertyField;

import java.util.ArrayList;

public class ContactDetailsFragment extends BaseDialogFragment {
    private static final String logTag = ContactDetailsFragment.class.getSimpleName();

    /**
     * Receives errors, cancellations and search criteria; it is cast from the host activity in
     * onAttach or set through setContactsListener.
     */
    private CartsListFragment.CartsListener contactsListener;
    /**
     * Optional host hooks for edit, saved searches and load completion; when it is null, the
     * fragment starts the matching activities itself.
     */
    private ContactDetailsListener contactActionListener;
    private View contentView;
    /**
     * Shared by both load tasks: each task replaces it in onPreExecute and dismisses it in
     * finishLoad, and showPropertyResults dismisses it too.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by a list button just before results are shown and used in the search title, so it holds
     * the last list chosen.
     */
    private String listTitle;
    private boolean hideHeader;
    
    private String contactId;
    private IMraContact contact;
    /**
     * False means loadContact will fetch contactId from the API; setContact, a restored contact
     * and a finished load all make it true.
     */
    private boolean contactLoaded;

    /**
     * A hide_header of true hides the header and makes showPropertyResults hand its criteria to
     * contactsListener instead of launching the map activity.
     */
    public static ContactDetailsFragment newInstance(boolean hideHeader) {
        ContactDetailsFragment f = new ContactDetailsFragment();
        Bundle args = new Bundle();
        args.putBoolean("hide_header", hideHeader);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.hideHeader = getArguments().getBoolean("hide_header");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the view exists, so a loaded contact can be drawn; nothing is fetched when a
        // contact was set or restored.
        loadContact();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.contact_details, container, false);

        // attempt to restore if possible
        if (savedInstanceState != null) {
            // Only the contact is saved, so the id is taken back from it, and a restored contact
            // skips the network load.
            this.contact = (IMraContact) savedInstanceState.getParcelable("contact");
            this.contactId = (contact != null) ? contact.getId() : null;
            this.contactLoaded = (contact != null);
        }

        // handle hiding header as necessary
        if (contentView != null && (isAlertDialog() || hideHeader)) {
            // The header is hidden both in alert-dialog mode and when the caller asked for it;
            // phones also get a white background, while tablets keep the layout's.
            if (contentView.findViewById(R.id.contact_details_header) != null) {
                contentView.findViewById(R.id.contact_details_header).setVisibility(View.GONE);
            }

            // set background color
            if (!BaseApplication.getInstance().isTablet()) {
                this.contentView.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }

        // populate contact info if we have been initialized
        if (contact != null && contactLoaded) {
            // setContact may run before the view exists, so the stored contact is drawn here.
            showContactDetails(contact);
        }

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts share one try. If the activity implements CartsListener but not
        // ContactDetailsListener, contactsListener is set and contactActionListener keeps its old
        // value. If the first cast fails, neither changes, so a listener passed earlier to
        // setContactsListener stays in place.
        try {
            contactsListener = (CartsListFragment.CartsListener) activity;
            contactActionListener = (ContactDetailsListener) activity;
        } catch (ClassCastException e) {
            Log.e(logTag, "Unable automatically set listener. Are you sure you implemented MyContactsListener " +
                    "in your activity or did you set it manually?");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save off contact
        outState.putParcelable("contact", this.contact);
    }

    public void setContactsListener(CartsListFragment.CartsListener listener) {
        this.contactsListener = listener;
    }

    /**
     * Init fragment with a contact id to preload the contact once view is created.
     *
     * @param id The id of the contact to load
     */
    public void setContactId(String id) {
        this.contactId = id;
    }

    /**
     * Obtain the current contact id (if any is set)
     */
    public String getContactId() {
        return this.contactId;
    }

    /**
     * Init fragment with a contact to display once view is created.
     *
     * @param contact The contact to load
     */
    public void setContact(IMraContact contact) {
        this.contact = contact;
        // Marking the contact as loaded stops loadContact from replacing it with an API fetch.
        this.contactLoaded = true;
    }

    /**
     * Obtain the current contact (if any is set)
     */
    public IMraContact getContact() {
        return this.contact;
    }

    /**
     * Update whether the contact needs loaded or not
     * @param needsLoad True or False
     */
    public void setNeedsLoad(boolean needsLoad) {
        // Passing true makes the next loadContact fetch contactId even when a contact is already
        // present.
        contactLoaded = !needsLoad;
    }

    public void loadContact() {
        // load the contact info if not already loaded
        if (!contactLoaded) {
            // The id is the task's single parameter; doInBackground reads it as contactId[0].
            new ContactLoadTask().execute(this.contactId);
        }
    }

    private void showContactDetails(IMraContact c) {
        // The counts are taken now, so the buttons keep these numbers until showContactDetails
        // runs again.
        populateDetails(
                c.getDisplayName(),
                c.getEmailAddress(),
                c.getPrimaryPhone(),
                c.getOfficePhone(),
                c.getCellPhone(),
                c.getSavedSearches().size(),
                c.getFavoritesCount(),
                c.getPossibilitiesCount(),
                c.getRecommended().size(),
                c.getRejected().size(),
                c.getSavedSearches()
        );
    }

    private void populateDetails(String fullName, final String email,
                                 String phoneHomePhone, String phoneWorkPhone,
                                 final String phoneCellPhone, final int numSavedSearches,
                                 final int numFavorites, final int numPossibilities,
                                 final int numRecommended, final int numRejected,
                                 final ArrayList<SavedSearch> savedSearches) {
        contentView.setVisibility(View.VISIBLE);

        if (contactActionListener != null) {
            // The display name goes to the host before any button is bound.
            contactActionListener.onContactLoaded(fullName);
        }

        // update the header
        TextView tvTitle = (TextView) contentView.findViewById(R.id.contacts_details_title);
        if (tvTitle != null) {
            tvTitle.setText(fullName);
        }

        // update the email and phone buttons
        boolean isFirst = bindPhoneButton(
                R.id.button_contact_cell_phone,
                "Mobile # " + phoneCellPhone,
                true,
                isAlertDialog()
        );
        // Buttons are bound in the order cell, work, home, and each call's result becomes the next
        // call's isFirst: true means that button was hidden or absent, false that it was shown.
        isFirst = bindPhoneButton(
                R.id.button_contact_work_phone,
                "Work # " + phoneWorkPhone,
                isFirst,
                isAlertDialog()
        );
        isFirst = bindPhoneButton(
                R.id.button_contact_home_phone,
                "Home # " + phoneHomePhone,
                isFirst,
                isAlertDialog()
        );

        // Unlike most buttons here, the email view is used without a null check, so the layout
        // must contain it.
        TextView tvEmail = (TextView) contentView.findViewById(R.id.button_contact_send_email);
        tvEmail.setText("Email " + email);
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("MyContactsSelectEmail");
                try {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    // The second setType replaces the first, so the intent goes out with type
                    // message/rfc822 and the address in EXTRA_EMAIL.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (contactsListener != null) {
                        contactsListener.onError(getString(R.string.error_sending_email), false);
                    }
                }
            }
        });
        // When the last phone binding returned true, the email button gets the single-button
        // background.
        if (isFirst) {
            tvEmail.setBackgroundResource(R.drawable.bg_single_button);
        }

        // update the saved search button
        TextView tvSavedSearch = (TextView) contentView.findViewById(R.id.button_contact_saved_searches);
        if (tvSavedSearch != null) {
            tvSavedSearch.setText("Saved Searches");
            tvSavedSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured count decides, not the list; the list becomes an array because
                    // both the listener and the activity extra take SavedSearch[].
                    if (numSavedSearches > 0) {
                        SavedSearch[] saved = new SavedSearch[savedSearches.size()];
                        savedSearches.toArray(saved);

                        if (contactActionListener != null) {
                            contactActionListener.onSavedSearchesButtonClicked(saved);
                        } else {
                            Intent savedActivity = new Intent(getActivity(), SavedSearchesActivity.class);
                            savedActivity.putExtra("com.aldevex.SAVED_SEARCHES", saved);
                            startActivity(savedActivity);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_saved_searches), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // update the edit contact button
        View editBtn = contentView.findViewById(R.id.btn_edit_contact);
        if (editBtn != null) {
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no host listener, the edit screen is started for result with code 11,
                    // which onActivityResult handles.
                    if (contactActionListener != null) {
                        contactActionListener.onEditContactClicked(contactId, contact);
                    } else {
                        // start the edit contact activity for result.
                        Intent editContactActivity = new Intent(getActivity(), EditContactActivity.class);
                        editContactActivity.putExtra("com.aldevex.CONTACT_ID", contactId);
                        editContactActivity.putExtra("com.aldevex.CONTACT", contact);
                        startActivityForResult(editContactActivity, 11);
                    }
                }
            });
        }

        // set favorites button
        TextView tvFavorite = (TextView) contentView.findViewById(R.id.button_contact_favorites);
        if (tvFavorite != null) {
            tvFavorite.setText("Favorites");
            tvFavorite.setOnClickListener(createListClickListener("Favorites", numFavorites));
        }

        // set possibilities button
        TextView tvPossibility = (TextView) contentView.findViewById(R.id.button_contact_possibilities);
        if (tvPossibility != null) {
            tvPossibility.setText("Possibilities");
            tvPossibility.setOnClickListener(createListClickListener("Possibilities", numPossibilities));
        }

        // set rejects button
        TextView tvRecent = (TextView) contentView.findViewById(R.id.button_contact_rejects);
        if (tvRecent != null) {
            tvRecent.setText("Rejects");
            // The button reads Rejects, but the title passed on is Rejected, which matches the
            // case in createListClickListener and ends up in the search title.
            tvRecent.setOnClickListener(createListClickListener("Rejected", numRejected));
        }

        // set recommended button
        TextView tvRecommend = (TextView) contentView.findViewById(R.id.button_contact_recommended);
        if (tvRecommend != null) {
            tvRecommend.setText("Recommended");
            tvRecommend.setOnClickListener(createListClickListener("Recommended", numRecommended));
        }

        // update layout for alert (if necessary)
        if (isAlertDialog()) {
            // Alert mode drops the email and saved-search buttons, so favorites becomes the top of
            // the group; these views are used here without null checks.
            tvEmail.setVisibility(View.GONE);
            tvSavedSearch.setVisibility(View.GONE);
            tvFavorite.setBackgroundResource(R.drawable.bg_top_button);
        }

        // set auto emails button
        TextView tvEmails = (TextView) contentView.findViewById(R.id.button_contact_auto_emails);
        if (tvEmails != null) {
            tvEmails.setText("Auto Emails");
            tvEmails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Auto emails are checked at click time against the current contact, not
                    // against a count captured at bind.
                    if (contact.getObjects(IMraContact.Type.AutoEmails).size() > 0) {
                        try {
                            BaseApplication app = BaseApplication.getInstance();
                            // The activity class is resolved by name through
                            // BaseApplication.findClass; if it cannot be found, the click only
                            // logs.
                            Intent autoEmailsActivity = new Intent(app, app.findClass("activities.AutoEmailsActivity"));
                            autoEmailsActivity.putExtra("com.aldevex.AUTO_EMAILS", contact.getObjects(IMraContact.Type.AutoEmails));
                            if (getActivity() != null) {
                                // When attached, the activity is started from the host, so the
                                // result for code 16 goes to the activity rather than to this
                                // fragment.
                                getActivity().startActivityForResult(autoEmailsActivity, 16);
                            } else {
                                startActivityForResult(autoEmailsActivity, 16);
                            }
                        } catch (ClassNotFoundException e) {
                            Log.e(logTag, "Could not find property map activity", e);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_auto_emails), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // set the cart button
        TextView tvCart = (TextView) contentView.findViewById(R.id.button_contact_cart);
        if (tvCart != null) {
            tvCart.setText("Cart");
            // The cart count is read from the contact field while binding, not passed into
            // populateDetails like the other counts.
            tvCart.setOnClickListener(createListClickListener("Cart", contact.getCartCount()));
        }
    }

    /**
     * Builds the click handler for one list button: listActionTitle picks the switch case and
     * becomes listTitle, while listCount is the count captured when the button was bound.
     */
    private View.OnClickListener createListClickListener(final String listActionTitle, final int listCount) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null mraMatrixApiRoot in BrandConfig means lists are fetched from the API,
                // so the click goes ahead even at a count of zero. Otherwise it goes ahead for a
                // positive count, or for zero in alert mode. For example, a count of 0 with no
                // root outside alert mode shows the no-properties toast.
                Boolean hasDashboardApi = BrandConfig.getInstance().getString("mraMatrixApiRoot") != null;
                if (hasDashboardApi || listCount > 0 || (listCount == 0 && isAlertDialog())) {
                    // flurry tracking
                    listTitle = listActionTitle;
                    switch (listActionTitle) {
                        case "Favorites":
                            FlurryAgent.logEvent("MyContactsSelectFavorites");
                            // On the API path, ContactListLoadTask refreshes the contact and then
                            // calls showPropertyResults; otherwise the favorites already on the
                            // contact are shown.
                            if (hasDashboardApi) {
                                new ContactListLoadTask("Favorites").execute();
                            } else {
                                showPropertyResults(contact.getFavorites());
                            }
                            break;
                        case "Possibilities":
                            FlurryAgent.logEvent("MyContactsSelectPossibility");
                            if (hasDashboardApi) {
                                new ContactListLoadTask("Possibilities").execute();
                            } else {
                                showPropertyResults(contact.getPossibilities());
                            }
                            break;
                        case "Rejected":
                            FlurryAgent.logEvent("MyContactsSelectRejected");
                            // Rejected and Recommended are always read from the contact, even when
                            // the API root is set.
                            showPropertyResults(contact.getRejected());
                            break;
                        case "Recommended":
                            FlurryAgent.logEvent("MyContactsSelectRecommended");
                            showPropertyResults(contact.getRecommended());
                            break;
                        case "Cart":
                            FlurryAgent.logEvent("MyContactsSelectCart");
                            if (hasDashboardApi) {
                                new ContactListLoadTask("Cart").execute();
                            } else {
                                showPropertyResults(contact.getCart());
                            }
                            break;
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_properties_match), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Hides the button when its label has no digits or in alert mode. A shown button gets its
     * label, dials on tap only on phones, and returns false; a hidden button or one missing from
     * the layout returns true.
     */
    private boolean bindPhoneButton(int buttonResId, String phoneNumber, boolean isFirst, boolean isAlertDialog) {
        TextView tvPhone = (TextView) contentView.findViewById(buttonResId);
        if (tvPhone != null) {
            // phoneNumber is the whole label, so a null number gives "Work # null", which has no
            // digits, and the button is hidden.
            if (TextUtils.isEmpty(phoneNumber.replaceAll("[^\\d]", "")) || isAlertDialog) {
                tvPhone.setVisibility(View.GONE);
            } else {
                // update button data and hookup click event if not on tablet
                tvPhone.setText(phoneNumber);
                if (!BaseApplication.getInstance().isTablet()) {
                    tvPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("MyContactsSelectPhone");
                            // The whole label is passed on, and formatPhoneNumber strips its
                            // letters and punctuation.
                            dialPhone(formatPhoneNumber(phoneNumber));
                        }
                    });
                }

                // the first visible phone button gets the bottom background
                if (isFirst) {
                    tvPhone.setBackgroundResource(R.drawable.bg_bottom_button);
                }

                // show the button
                tvPhone.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only digits and formats the first ten as (ddd) ddd-dddd, dropping any extra digits.
     * For example, "555-123-4567 ext 89" becomes "555123456789" and then "(555) 123-4567". Fewer
     * than ten digits come back unformatted, and a null or empty value gives an empty string.
     */
    private String formatPhoneNumber(String val) {
        String num = "";
        if (!TextUtils.isEmpty(val)) {
            num = val.replaceAll("[^\\d]", "");
            // only numbers with at least ten digits can be formatted
            if (num.length() >= 10) {
                num = String.format("(%s) %s-%s",
                        num.substring(0, 3),
                        num.substring(3, 6),
                        num.substring(6, 10)
                );
            }
        }
        return num;
    }

    private void dialPhone(String phoneNumber) {
        final String uriTel = "tel:" + phoneNumber;
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriTel));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (contactsListener != null) {
                contactsListener.onError(getString(R.string.no_phone_available_message), false);
            }
        }
    }

    // shows property list of contact
    private void showPropertyResults(ArrayList<String> uidList) {
        // Closes the progress dialog that ContactListLoadTask may have left open before calling
        // here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A null list is treated like an empty one and leads to the no-properties toast.
        if (uidList == null) {
            uidList = new ArrayList<>();
        }

        if (uidList.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.no_properties_match), Toast.LENGTH_SHORT).show();
        } else {
            // Status and type options are cleared and list mode is chosen, so the search is
            // limited to the given property uids.
            FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria();
            criteria.setMapSearchMode(false);
            criteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
            criteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
            criteria.setLocationSearchType(HomeOptions.SearchType.LIST);
            criteria.setPropertyUids(uidList.toArray(new String[uidList.size()]));
            // The title uses the last chosen list: first name Ann with listTitle Favorites gives
            // "Ann's Favorites".
            criteria.setSearchCategory(contact.getFirstName() + "'s " + listTitle);
            criteria.setSearchTitle(contact.getFirstName() + "'s " + listTitle);

            // When embedded (hideHeader) with a listener, the host applies the criteria; otherwise
            // the map activity is resolved by name and started with them.
            if (hideHeader && contactsListener != null) {
                contactsListener.onSearchCriteriaUpdated(criteria);
            } else {
                try {
                    BaseApplication app = BaseApplication.getInstance();
                    Intent mapIntent = new Intent(app, app.findClass("activities.PropertyMapActivity"));
                    mapIntent.putExtra("com.aldevex.FILTER_CRITERIA", criteria);
                    mapIntent.putExtra("SAVED_SEARCHES", true);
                    mapIntent.setAction(Intent.ACTION_SEARCH);
                    startActivity(mapIntent);
                } catch (ClassNotFoundException e) {
                    Log.e(logTag, "Could not find property map activity", e);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 11 is the edit screen started from the edit button; results that are not RESULT_OK
        // or carry no data are ignored.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK && data != null) {
            // bind to the final contact and update the ui
            IMraContact contact = (IMraContact) data.getParcelableExtra("com.aldevex.CONTACT");
            boolean isNewContact = data.getBooleanExtra("com.aldevex.IS_NEW_CONTACT", false);

            // A newly created contact is passed up as the host activity's result and the host
            // finishes; an edited contact replaces the current one and is redrawn.
            if (isNewContact) {
                // pass back to (main) contacts activity/fragment
                Intent result = new Intent();
                result.putExtra("com.aldevex.CONTACT", contact);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            } else {
                // just update the ui
                setContact(contact);
                showContactDetails(contact);
            }
        }
    }

    /**
     * Fetches the contact for contactId off the main thread. doInBackground stores it straight
     * into the contact field and returns any exception, which finishLoad reads on the main thread.
     */
    private class ContactLoadTask extends AsyncTask<String, Void, Exception> {
        @Override
        public void onPreExecute() {
            // The progress dialog is cancelable; backing out of it cancels the task and reports a
            // cancellation to contactsListener with a null message.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.please_wait), true, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    ContactLoadTask.this.cancel(true);

                    // notify the listener of the cancellation
                    if (contactsListener != null) {
                        contactsListener.onError(null, true);
                    }
                }
            });
        }

        @Override
        protected Exception doInBackground(String... contactId) {
            Exception error = null;
            try {
                contact = ApiRouter.getInstance().getContact(contactId[0]);
            } catch (Exception e) {
                error = e;
            }

            return error;
        }

        @Override
        public void onPostExecute(Exception result) {
            finishLoad(result);
        }

        /**
         * Dismisses the dialog first, then does nothing more if the task was cancelled. On
         * success, a null contact reports a retryable error, and a non-null one is drawn and
         * marked loaded. On an exception, a getErrorMessageResId of -1 shows the exception's
         * message, while any other value prompts a new login. In alert mode, any error also closes
         * this dialog.
         */
        public void finishLoad(Exception error) {
            progressDialog.dismiss();

            // if we have not been cancelled then update our status
            if (!isCancelled()) {
                if (error == null) {
                    if (contact == null) {
                        if (contactsListener != null) {
                            contactsListener.onError("Unable to load contact! Please try again in a little bit.", true);
                        }
                    } else {
                        // update our ui
                        showContactDetails(contact);
                        contactLoaded = true;
                    }
                } else {
                    // report the error
                    if (ApiRouter.getErrorMessageResId(error) == -1) {
                        showErrorDialog(error.getMessage(), false);
                    } else {
                        // prompt to re-authenticate
                        showLoginAlertDialog(R.string.auth_error_title, R.string.inactivity_login_message);
                    }

                    // dismiss on error if in dialog mode
                    if (isAlertDialog()) {
                        dismiss();
                    }
                }
            }
        }
    }

    /**
     * Refreshes one list (Favorites, Possibilities or Cart) for the current contact through the
     * API and then shows it. loadedContact starts as the contact held when the task was built, so
     * an unmatched listType leaves it unchanged.
     */
    private class ContactListLoadTask extends AsyncTask<String, Void, Exception> {

        String listType;
        IMraContact loadedContact = contact;

        public ContactListLoadTask(String listType) {
            this.listType = listType;
        }

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.please_wait), true, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    ContactListLoadTask.this.cancel(true);

                    // notify the listener of the cancellation
                    if (contactsListener != null) {
                        contactsListener.onError(null, true);
                    }
                }
            });
        }

        @Override
        protected Exception doInBackground(String... strings) {
            Exception error = null;
            try {
                ApiRouter apiRouter = ApiRouter.getInstance();
                if (listType.equals("Favorites")) {
                    // Each loader gets the current contact and returns a contact carrying the
                    // list; that result replaces the field only later, in finishLoad on the main
                    // thread.
                    loadedContact = apiRouter.loadFavorites(contact);
                } else if (listType.equals("Possibilities")) {
                    loadedContact = apiRouter.loadPossibilities(contact);
                } else if (listType.equals("Cart")) {
                    loadedContact = apiRouter.loadCart(contact);
                }
            } catch (Exception e) {
                error = e;
            }
            return error;
        }

        @Override
        public void onPostExecute(Exception result) {
            finishLoad(result);
        }

        public void finishLoad(Exception error) {
            progressDialog.dismiss();

            // if we have not been cancelled then update our status
            if (!isCancelled()) {
                if (error == null) {
                    if (loadedContact == null) {
                        if (contactsListener != null) {
                            contactsListener.onError("Unable to load contact info! Please try again in a little bit.", true);
                        }
                    } else {
                        // The refreshed contact replaces the field, so later clicks and the search
                        // title use it; the matching list then goes to showPropertyResults.
                        contact = loadedContact;
                        ArrayList<String> list = new ArrayList();
                        if (listType.equals("Favorites")) {
                            list = contact.getFavorites();
                        } else if (listType.equals("Possibilities")) {
                            list = contact.getPossibilities();
                        } else if (listType.equals("Cart")) {
                            list = contact.getCart();
                        }
                        showPropertyResults(list);
                    }
                } else {
                    // report the error
                    if (ApiRouter.getErrorMessageResId(error) == -1) {
                        showErrorDialog(error.getMessage(), false);
                    } else {
                        // prompt to re-authenticate
                        showLoginAlertDialog(R.string.auth_error_title, R.string.inactivity_login_message);
                    }

                    // dismiss on error if in dialog mode
                    if (isAlertDialog()) {
                        dismiss();
                    }
                }
            }
        }
    }

    /**
     * When the host does not implement these hooks, the fragment falls back to its own activities
     * for edit and saved searches.
     */
    public interface ContactDetailsListener {
        void onEditContactClicked(String contactId, Parcelable contact);
        void onSavedSearchesButtonClicked(SavedSearch[] savedSearches);
        void onContactLoaded(String contactName);
    }
}
