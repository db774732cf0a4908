/*
 * Drives a contact screen that shows one of four areas at a time: an agent search view, an account
 * view with the user's saved properties, a contact form, or a container for child fragments. The
 * selected contact button decides which area is visible. The views and the progress dialog live in
 * static fields set in onCreateView, which lets the static SendMessageTask reach the current form
 * and dialog when a send finishes. Saved state holds the favorites, the selected button and
 * whether a send was under way; onActivityCreated applies them again. onResume reads login and
 * starred-agent values from the "APP_PREFS" preferences to fill the account view and the contact
 * text.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.activities.PropertyMapMayflowerActivity;
import com.aldevex.api.AgentFacade;
import com.aldevex.favorites.Session.CredentialField;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.ContactApi;
import com.aldevex.models.Agent;
import com.aldevex.search.GeocodeCache;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.search.PropertySearchListener;
import com.aldevex.search.PropertySearchManager;
import com.aldevex.views.AccountInfoView;
import com.aldevex.views.AgentSearchView;
import com.aldevex.views.ContactFormView;
import com.aldevex.widgets.ContactInfoView;
import com.aldevex.widgets.ContactInfoView.ContactButtonType;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as the listener of its child views. The host activity is cast to
 * PropertyMapMayflowerActivity for unhandled buttons and to AgentListFragment.AgentListListener
 * when an agent is starred, so a host that is not both fails with a ClassCastException on those
 * paths.
 */
public class ContactFragment extends Fragment implements 
        AgentSearchView.AgentSearchListener,
        ContactFormView.ContactFormListener,
        ContactInfoView.ContactInfoViewListener {

    //////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////

    // Current contact button type
    private ContactInfoView.ContactButtonType contactButtonType;

    // Contact info view
    private static ContactInfoView contactInfoView;

    // Agent search view
    private static AgentSearchView agentSearchView; 

    // Account info view
    private static AccountInfoView accountInfoView; 

    // Form view
    private static ContactFormView contactFormView;
    
    // Progress dialog
    private static ProgressDialog progressDialog;
    
    // Used to dynamically add a fragment
    private View contactFragmentContainer;

    //////////////////////////////////////////////////
    // Fragment methods
    //////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        // This container is made visible only for the buttons whose content is a child fragment.
        contactFragmentContainer = view.findViewById(R.id.contact_fragment_container);

        // Contact info view
        contactInfoView = (ContactInfoView)view.findViewById(R.id.contact_info_view);
        // Each view is found by id and null-checked before wiring, so a layout that lacks it just
        // skips the listener.
        if (contactInfoView != null) {
            contactInfoView.setContactInfoViewListener(this);
        }

        // Account info view
        accountInfoView = (AccountInfoView) view.findViewById(R.id.account_info);
        if (accountInfoView != null && getActivity() instanceof AccountInfoView.AccountInfoListener) {
            // Only a hosting activity that implements AccountInfoView.AccountInfoListener hears the
            // account view (the interface-1 tablet map holds this fragment hidden in its layout).
            accountInfoView.setAccountInfoListener((AccountInfoView.AccountInfoListener) getActivity());
        }

        // Agent search view
        agentSearchView = (AgentSearchView) view.findViewById(R.id.agent_search);
        if (agentSearchView != null) {
            agentSearchView.setAgentSearchListener(this);
        }

        // Form view
        contactFormView = (ContactFormView) view.findViewById(R.id.contact_form);
        if (contactFormView != null) {
            contactFormView.setContactFormListener(this);
        }

        // Saved Bundle (Favorites / Selected ContactInfoView button)
        if (savedInstanceState != null) {
            // The list saved in onSaveInstanceState is copied into a List<IHomeAnnotation>,
            // because a List<HomeAnnotation> cannot be assigned to that type directly.
            ArrayList<HomeAnnotation> savedList = savedInstanceState.getParcelableArrayList("com.aldevex.FAVORITE_ANNOTATIONS_LIST");
            ArrayList<IHomeAnnotation> favorites = new ArrayList<IHomeAnnotation>();

            for (HomeAnnotation ha : savedList) {
                favorites.add(ha);
            }

            accountInfoView.setFavorites(favorites);
            // The restored button type is only stored here; onActivityCreated passes it to
            // contactInfoView.
            contactButtonType = (ContactButtonType)savedInstanceState.getSerializable("selectedContactView");
        }

        // Set initial logo
        //
        ImageView logo = (ImageView)view.findViewById(R.id.logo);
        if (logo != null) {
            int imageRes = 0;
            Drawable image = null;
            // The assignment inside the condition both stores and tests the configured resource
            // id. A result of 0 means no contact logo is configured, and the drawable fallbacks
            // are used instead.
            if ((imageRes = BrandConfig.getInstance().getInt("mraContactLogo")) != 0) {
                logo.setImageResource(imageRes);
            }
            else {
                // Use the logo image if we don't have a logo_contact
                try {
                    // A missing logo_contact resource throws here. The exception is swallowed,
                    // image stays null, and the plain logo is used.
                    image = getResources().getDrawable(R.drawable.logo_contact);
                } catch (Exception e) {
                    // Ignore
                }
                if (image == null) {
                    image = getResources().getDrawable(R.drawable.logo);
                }
                logo.setImageDrawable(image);
            }
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Pan the window so the focused field stays visible above the keyboard
        //
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reconnect fragments
        //
        FragmentManager fm = getFragmentManager();

        // getFragmentManager returns null while the fragment is not attached, so the reconnect
        // step is skipped then.
        if (fm != null) {
            Fragment detailsFragment = fm.findFragmentByTag(ContactDetailsFragment.class.getSimpleName());
            Fragment addContactFragment = fm.findFragmentByTag(AddContactFragment.class.getSimpleName());

            // Always set the contact button type
            // 
            if (contactInfoView != null) {
                // On a fresh start contactButtonType is still null and is passed on as null.
                contactInfoView.handleButtonType(contactButtonType);
            }

            // Fragment specific
            // 
            if (savedInstanceState != null) {
                // Child fragments are shown again only after a recreation. showFragment puts both
                // of these types on the back stack under their class names.
                if (detailsFragment != null) {
                    showFragment(fm, detailsFragment);
                }

                if (addContactFragment != null) {
                    showFragment(fm, addContactFragment);
                }
            }
        }

        // Send Message Progress Dialog
        //
        if (savedInstanceState != null && getActivity() != null && savedInstanceState.getBoolean("progress")) {
            // "progress" was true if a send dialog existed when state was saved. A new dialog is
            // opened on the new activity and stored in the static field, so the running task's
            // onSendResult dismisses this one.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getActivity().getResources().getString(R.string.sending_message));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mode 0 is Context.MODE_PRIVATE. The same "APP_PREFS" file is read in refreshFavorites
        // and onAgentStarred.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "APP_PREFS", 0);

        // Refresh favorites
        //
        if (prefs.getBoolean("loggedIn", false)) {
            refreshFavorites();
        }

        // Load starred agent info
        //
        String agentId = prefs.getString("agentId", "");
        // When a starred agent id is stored, the contact text uses that agent's name and phone.
        // Otherwise only the agency phone from the brand config is set on the form.
        if (!TextUtils.isEmpty(agentId)) {
            String agentPhoneNumber = prefs.getString("agentPhoneNumber", "");

            updateAgentInfo(prefs.getString("agentName", ""), agentPhoneNumber);
        }
        else if (contactFormView != null){
            // Set the agency phone number
            //
            setAgencyPhoneNumber(BrandConfig.getInstance().getString("AgencyPhoneNumber"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The static dialog is dismissed so its window is not left on the activity being
        // destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss(); 
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These three keys are the ones read back in onCreateView and onActivityCreated.
        savedInstanceState.putParcelableArrayList("com.aldevex.FAVORITE_ANNOTATIONS_LIST", 
                accountInfoView.getFavorites());
        savedInstanceState.putSerializable("selectedContactView", contactButtonType);
        // The flag is true while the static dialog field is set; onSendResult sets the field back
        // to null.
        savedInstanceState.putBoolean("progress", (progressDialog != null));
    }

    //////////////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////////////

    public void showFragment(FragmentManager fm, Fragment fragment) {
        // Details and add-contact fragments are pushed onto the back stack under their class
        // simple name, which restoreLastFragment later uses as the tag. Any other fragment first
        // empties the stack.
        FragmentTransaction t = fm.beginTransaction();
        String fragmentTag = fragment.getClass().getSimpleName();

        if (fragment instanceof ContactDetailsFragment ||
            fragment instanceof AddContactFragment) {
            t.addToBackStack(fragmentTag);
        } else {
            // Clear the entire back stack (flag 1 pops inclusive)
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate(null, 1);
            }
        }

        // The tag is the class simple name, which matches the findFragmentByTag lookups in
        // onActivityCreated.
        t.replace(R.id.contact_fragment_container, fragment, fragmentTag).commit();
    }

    public void restoreLastFragment(FragmentManager fm) {
        // Pops the top entry, then puts the fragment named by the new top entry back into the
        // container. For example, with two entries, one is popped and the fragment tagged by the
        // remaining entry is shown again. If the stack is empty after the pop, nothing is
        // replaced.
        fm.popBackStackImmediate();
        int count = fm.getBackStackEntryCount();

        if (count > 0) {
            String fragmentTag = fm.getBackStackEntryAt(count - 1).getName();
            Fragment fragment = fm.findFragmentByTag(fragmentTag);
            FragmentTransaction t = fm.beginTransaction();
            t.replace(R.id.contact_fragment_container, fragment, fragmentTag).commit();
        }
    } 

    public void refreshFavorites() {
        SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", 0);

        // Get favorites
        //
        if ((!isHidden()) && (prefs.getBoolean("loggedIn", false))) {
            String fullname = prefs.getString("fullname", "");
            String email = CredentialField.EMAIL.getValue();
            accountInfoView.showUserInfo(fullname, email);
            // A search runs only when the account view reports stale favorites;
            // setFavoritesNeedUpdate sets that flag from outside.
            if (accountInfoView.isFavoritesNeedUpdate()) {
                accountInfoView.findViewById(R.id.favorites_grid_loading).setVisibility(View.VISIBLE);
                FilterCriteria filterCriteria = FilterCriteria.createDynamicFilterCriteria();
                filterCriteria.setSearchCategory(getResources().getString(R.string.category_saved_properties));
                filterCriteria.setMapSearchMode(false);
                filterCriteria.setBooleanValue(PropertyField.FAVORITE, true);
                filterCriteria.setLocationSearchType(HomeOptions.SearchType.LIST);
                int favoritesMax = BrandConfig.getInstance().getInt("mraPropertyMapMaxFavoritePlaces");
                // A configured maximum below 1 (for example 0 when unset) falls back to the
                // manager's default; a value such as 25 is used as is.
                filterCriteria.setSearchResultsSize(favoritesMax < 1 ? PropertySearchManager.getMaxFavoritePlaces() : favoritesMax);
                PropertySearchManager search = PropertySearchManager.create(
                    new GeocodeCache(BaseApplication.getInstance()));
                search.search(filterCriteria);
                search.setListener(new PropertySearchListener() {
                    @Override
                    public List<IHomeAnnotation> onProcessPropertySearchResults(
                            FilterCriteria filterCriteria,
                            List<IHomeAnnotation> results,
                            int pagerTotal) {
                        // Results are passed through unchanged.
                        return results;
                    }
                    @Override
                    public void onPropertySearchCompleted(FilterCriteria filterCriteria,
                            List<IHomeAnnotation> results, int pagerTotal) {
                        // The completed results replace the account view's favorites. The cancel,
                        // error and too-many callbacks leave the view as it is.
                        accountInfoView.setFavorites(results);
                    }
                    @Override
                    public void onTooManyPropertySearchResults(FilterCriteria filterCriteria) {}
                    @Override
                    public void onPropertySearchCancelled(FilterCriteria filterCriteria) {}
                    @Override
                    public void onPropertySearchError(FilterCriteria filterCriteria,
                            Exception exception) {}
                });
            }
        }
    }

    public void setAgencyPhoneNumber(String phone) {
        if (contactFormView != null) {
            contactFormView.setPhoneNumber(phone);
        }
    }

    public void updateAgentInfo(String displayName, String phone) {
        if (agentSearchView != null) {
            agentSearchView.refreshStarredAgent();
        }
        // With a displayName of "Pat", the form reads "Have questions? Give Pat a call." together
        // with the given phone. An empty name falls back to the agency text and agency phone.
        if (contactFormView != null && !TextUtils.isEmpty(displayName)) {
            String contactUsessagePrefix = "Have questions? Give";
            String ghetto = contactUsessagePrefix + " " + displayName + " a call.";
            contactFormView.setContactText(ghetto, phone);
        }
        else if (contactFormView != null) {
            showAgencyContactInfo();
        }
    }

    public void showAgencyContactInfo() {
        String contactText = getString(R.string.have_questions);
        String phoneNumber = BrandConfig.getInstance().getString("AgencyPhoneNumber");
        contactFormView.setContactText(contactText, phoneNumber);
    }

    /**
     * The flag is forwarded to the account view, and refreshFavorites checks it before starting a
     * search.
     */
    public void setFavoritesNeedUpdate(boolean value) {
        if (accountInfoView != null) {
            accountInfoView.setFavoritesNeedUpdate(value);
        }
    }

    public void setContactButtonType(ContactButtonType buttonType) {
        // The type is stored so it is saved in onSaveInstanceState and applied again in
        // onActivityCreated.
        contactButtonType = buttonType;
        if (contactInfoView != null) {
            contactInfoView.handleButtonType(contactButtonType);
        }
    }

    public void refreshContactInfo() {
        if (contactInfoView != null) {
            contactInfoView.handleButtonType(contactButtonType);
        }
    }

    public ContactInfoView getContactInfoView() {
        return contactInfoView;
    }

    //////////////////////////////////////////////////
    // ContactFormView.ContactFormListener
    //////////////////////////////////////////////////

    @Override
    public void onSubmit(String name, String emailAddress, String comment) {
        // All three fields are required. The task receives them in the order name, email, comment,
        // which sendMessage reads as params 0 to 2.
        if (TextUtils.isEmpty(name) ||
            TextUtils.isEmpty(emailAddress) ||
            TextUtils.isEmpty(comment)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.incomplete_form)
                .setMessage(R.string.all_fields_required)
                .setNeutralButton(R.string.ok, null);
            builder.create().show(); 
        } else {
            new SendMessageTask(getActivity()).execute(name, emailAddress, comment);
        }
    }

    //////////////////////////////////////////////////
    // SendMessageTask
    //////////////////////////////////////////////////

    private static class SendMessageTask extends AsyncTask<String, Object, Boolean> {
        /**
         * This is the activity the task started with. onSendResult replaces it with the current
         * dialog's context when a dialog exists.
         */
        private Context context;

        public SendMessageTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog goes into the fragment's static field, so a recreated fragment can save
            // it as "progress" and the result handler can find it.
            progressDialog = ProgressDialog.show(context, "",
                    context.getResources().getString(R.string.sending_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a worker thread. onPreExecute and onPostExecute run on the main thread.
            return sendMessage(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSendResult(result);
        }

        /**
         * Any exception from the network call is turned into a false result, which shows the error
         * dialog.
         */
        protected Boolean sendMessage(String... params) {
            ContactApi api = new ContactApi();
            Boolean result = false;

            try {
                result = api.sendContactMessage(
                    params[0],
                    params[1],
                    params[2]
                );
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        protected void onSendResult(Boolean sendResult) {
            if (progressDialog != null) {
                // The current dialog belongs to the live activity, which may differ from the one
                // the task started with.
                context = progressDialog.getContext();
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Only a successful send clears the form that is current at that moment. On
                // failure the typed text is kept.
                if (sendResult) {
                    if (contactFormView != null) {
                        contactFormView.clearForm();
                    }
                    builder.setTitle(R.string.thank_you)
                     .setMessage("Thank you for sending us a message!");
                } else {
                    builder.setTitle(R.string.error)
                     .setMessage(R.string.there_was_an_error_sending_your_message);
                }

                builder.setNeutralButton(R.string.close, null);
                builder.create().show();
            }
        }
    }

    //////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Favorites are refreshed each time the fragment becomes visible again.
        if (!hidden) {
            refreshFavorites();
        }
    }

    //////////////////////////////////////////////////
    // ContactInfoView.ContactInfoViewListener
    //////////////////////////////////////////////////

    @Override
    public void onContactInfoViewVisibilityChanged(boolean visible) {}

    @Override
    public void onContactInfoViewButtonClick(ContactButtonType buttonType) {
        // The type is stored before the switch, so saved state keeps the last button even when it
        // falls through to the activity.
        contactButtonType = buttonType;

        // Each handled case makes exactly one of the four areas visible and hides the other three.
        switch (buttonType) {
        case FindAnAgent:
            agentSearchView.loadAgents();
            agentSearchView.setVisibility(View.VISIBLE);
            accountInfoView.setVisibility(View.GONE);
            contactFormView.setVisibility(View.GONE);
            contactFragmentContainer.setVisibility(View.GONE);
            break;

        case ContactUs:
            agentSearchView.setVisibility(View.GONE);
            accountInfoView.setVisibility(View.GONE);
            contactFormView.setVisibility(View.VISIBLE);
            contactFragmentContainer.setVisibility(View.GONE);
            break;

        case Favorites:
            agentSearchView.setVisibility(View.GONE);
            accountInfoView.setVisibility(View.VISIBLE);
            contactFormView.setVisibility(View.GONE);
            contactFragmentContainer.setVisibility(View.GONE);
            break;

        // For these buttons this method only reveals the container. Putting a fragment in it is
        // done through showFragment.
        case MyContacts:
        case SavedSearches:
        case BookAShowing:
        case MlsCarts:
        case ShareApp:
        case MortgageCalculator:
            agentSearchView.setVisibility(View.GONE);
            accountInfoView.setVisibility(View.GONE);
            contactFormView.setVisibility(View.GONE);
            contactFragmentContainer.setVisibility(View.VISIBLE);
            break;

        default:
            // Pass the button type back to the activity
            ((PropertyMapMayflowerActivity)getActivity()).onContactInfoViewButtonClick(buttonType);
            break;
        }
    }

    //////////////////////////////////////////////////
    // AgentSearchView.AgentSearchListener
    //////////////////////////////////////////////////

    /**
     * Opens an e-mail composer addressed to the given agent.
     *
     * @param agentEmail The agent's e-mail address
     */
    @Override
    public void onAgentEmailClicked(String agentEmail) {
        // The message/rfc822 type targets e-mail apps, and EXTRA_EMAIL takes an array of
        // recipients.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { agentEmail });
        i.setType("message/rfc822");
        startActivity(i);
    }

    /**
     * Stars the given agent, or clears it if it is already the starred agent.
     *
     * @param agent The agent to star
     * @return true if the agent was starred, false if the starred agent was cleared
     */
    @Override
    public boolean onAgentStarred(Agent agent) {
        boolean starable = true;
        AgentListFragment.AgentListListener l = (AgentListFragment.AgentListListener)getActivity();
        AgentFacade agentFacade = new AgentFacade();

        // Check to see if the incoming agent is already starred
        //
        SharedPreferences prefs = (BaseApplication.getInstance()).getSharedPreferences(
            "APP_PREFS", 0);
        // The stored agent id is "" when no agent is starred.
        String currentlyStarredAgentId = prefs.getString("agentId", "");

        // Clear the agent
        //
        if (!TextUtils.isEmpty(currentlyStarredAgentId) &&
            currentlyStarredAgentId.equals(agent.getAgentId())) {
            agentFacade.clearAgent();

            // Show agency info
            showAgencyContactInfo();

            // Notify
            l.onAgentBrandSelected("0");
            starable = false;
        } else {
            // Save agent
            try {
                // A failed save is only logged; the listener is still notified and the UI is still
                // updated.
                agentFacade.saveAgent(agent);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Notify the agent brand listener
            l.onAgentBrandSelected(agent.getAgentId());

            // Agent branding in the contact info view is refreshed unless the brand config turns
            // it off.
            if (!BrandConfig.getInstance().getBoolean("mraRemoveAgentBranding")) {
                contactInfoView.refreshContent(true);
                contactInfoView.handleButtonType(null);
            }

            // Update the UI with the contact information, choosing the
            // cell or primary phone number based on the config
            String phone;
            if (BrandConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone")) {
                // For example, with the primary-phone option on and an empty primary phone, the
                // cell phone is used. With the option off the order is reversed.
                phone = !TextUtils.isEmpty(agent.getPrimaryPhone()) ? agent.getPrimaryPhone() : agent.getCellPhone();
            } else {
                phone = !TextUtils.isEmpty(agent.getCellPhone()) ? agent.getCellPhone(): agent.getPrimaryPhone();
            }

            updateAgentInfo(agent.getName(), phone);
        }

        return starable;
    }
}
