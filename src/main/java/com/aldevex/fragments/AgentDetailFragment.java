/*
 * Shows one roster agent's details, built entirely from the fragment arguments. newInstance packs
 * the agent and a hide-header flag into the bundle. createContentView reads them back and fills
 * labelled text views, making each optional row visible only when its value is non-empty. Phone
 * rows open the dialer through createDialListener, and the email row opens a send intent. The
 * listings button builds agent filter criteria and either hands them to the listener given to
 * setSearchListener or launches the map activity in list mode. When no app can handle an intent,
 * showErrorDialog from the base class reports it.
 */
package com.aldevex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.PropertyMapActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.RosterAgent;
import com.aldevex.search.SearchCriteriaBuilder;

public class AgentDetailFragment extends BaseDialogFragment {

	/**
	 * Null until setSearchListener is called, and even when set it is used only if the header is
	 * hidden; otherwise the listings button starts an activity.
	 */
	private SavedSearchesDialogFragment.SearchCriteriaListener searchListener;
	
	/**
	 * The agent and flag live in the argument bundle rather than in fields, so createContentView
	 * and getAgentName read them from there each time.
	 */
	public static AgentDetailFragment newInstance(RosterAgent agent, boolean hideHeader) {
		AgentDetailFragment fragment = new AgentDetailFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", hideHeader);
		args.putParcelable("roster_agent", agent);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.roster_agent_details, parent, false);
		// Without arguments the inflated layout is returned unfilled. The bundle must hold an
		// agent, since its getters are called without a null check.
		if (rootView != null && getArguments() != null) {
			final RosterAgent agent = getArguments().getParcelable("roster_agent");
			final boolean hideHeader = getArguments().getBoolean("hide_header");
			
			if (hideHeader) {
				rootView.findViewById(R.id.header).setVisibility(View.GONE);
			}
     
			String agentId = agent.getAgentId();
			TextView agentIdButton = (TextView) rootView.findViewById(R.id.button_agent_id);
			if (agentIdButton != null) {
				// An empty or null id still shows the label alone, as "Agent ID: ".
				agentIdButton.setText("Agent ID: " + (TextUtils.isEmpty(agentId) ? "" : agentId));
			}
			
			TextView button = (TextView) rootView.findViewById(R.id.button_listings);
			if (button != null) {
				// Listings need an agent id; without one the button reads "Agent's Listings NA"
				// and gets no click handler. With first name "Ann" the label is "Ann's Listings",
				// and with no first name it is "Agent's Listings".
				if (!TextUtils.isEmpty(agentId)) {
					String label = TextUtils.isEmpty(agent.getFirstName()) ? "Agent's Listings" : agent.getFirstName() + "'s Listings";
					button.setText(label);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The criteria are built on each click from the captured agent, not
							// once when the view is made.
							FilterCriteria criteria = SearchCriteriaBuilder.createAgentCriteria(agent);
							// Embedded use, with the header hidden and a listener set, passes the
							// criteria back to the host. Any other case opens PropertyMapActivity
							// with list mode on and the criteria as extras.
							if (searchListener != null && hideHeader) {
								searchListener.onSearchCriteriaUpdated(criteria);
							} else {
								Intent i = new Intent(getActivity(), PropertyMapActivity.class);
								i.putExtra("com.aldevex.LISTMODE", true);
								i.putExtra("com.aldevex.FILTER_CRITERIA", criteria);
								startActivity(i);
							}
						}
					});
				} else {
					button.setText("Agent's Listings NA");
				}
			}
			
			String name = agent.getName();
			TextView tv = (TextView) rootView.findViewById(R.id.button_name);
			if (tv != null) {
				tv.setText("Name: " + (TextUtils.isEmpty(name) ? "" : name));
			}
			
			String preferredPhone = agent.getPreferredPhone();
			tv = (TextView) rootView.findViewById(R.id.button_preferred_number);
			// Each contact row gets text, a click handler and visibility only for a non-empty
			// value; an empty value leaves the view as the layout defines it.
			if (tv != null && !TextUtils.isEmpty(preferredPhone)) {
				tv.setText("Preferred #: " + preferredPhone);
				tv.setOnClickListener(createDialListener(preferredPhone));
				tv.setVisibility(View.VISIBLE);
			}
			
			String phone = agent.getPhoneNumber();
			tv = (TextView) rootView.findViewById(R.id.button_phone);
			if (tv != null && !TextUtils.isEmpty(phone)) {
				tv.setText("Phone #: " + phone);
				tv.setOnClickListener(createDialListener(phone));
				tv.setVisibility(View.VISIBLE);
			}
			
			String cellPhone = agent.getCellNumber();
			tv = (TextView) rootView.findViewById(R.id.button_cell_number);
			if (tv != null && !TextUtils.isEmpty(cellPhone)) {
				tv.setText("Cell #: " + cellPhone);
				tv.setOnClickListener(createDialListener(cellPhone));
				tv.setVisibility(View.VISIBLE);
			}
			
			String officePhone = agent.getOfficePhone();
			tv = (TextView) rootView.findViewById(R.id.button_office_number);
			if (tv != null && !TextUtils.isEmpty(officePhone)) {
				tv.setText("Office #: " + officePhone);
				tv.setOnClickListener(createDialListener(officePhone));
				tv.setVisibility(View.VISIBLE);
			}
			
			String email = agent.getEmail();
			tv = (TextView) rootView.findViewById(R.id.button_email);
			if (tv != null && !TextUtils.isEmpty(email)) {
				tv.setText("Email: " + email);
				// The click reads agent.getEmail() again at click time rather than using the local
				// email string.
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {agent.getEmail()});
						try {
							startActivity(emailIntent);
						} catch (ActivityNotFoundException e) {
							showErrorDialog(getString(R.string.error_sending_email), false);
						}
					}
				});
				tv.setVisibility(View.VISIBLE);
			}
			
			String officeName = agent.getOfficeName();
			tv = (TextView) rootView.findViewById(R.id.button_office_name);
			if (tv != null && !TextUtils.isEmpty(officeName)) {
				tv.setText("Office: " + officeName);
				tv.setVisibility(View.VISIBLE);
			}
			
			String officeId = agent.getOfficeId();
			tv = (TextView) rootView.findViewById(R.id.agent_office_id);
			// The office id also stays unshown when the brand config sets agentRosterHideOfficeId
			// to true.
			if (tv != null && !TextUtils.isEmpty(officeId) && !BrandConfig.getInstance().getBoolean("agentRosterHideOfficeId")) {
				tv.setText("Office ID: " + officeId);
				tv.setVisibility(View.VISIBLE);
			}
			
			String officeAddress1 = agent.getOfficeAddress1();
			tv = (TextView) rootView.findViewById(R.id.button_office_address_1);
			if (tv != null && !TextUtils.isEmpty(officeAddress1)) {
				tv.setText("Address: " + officeAddress1);
				tv.setVisibility(View.VISIBLE);
			}
			
			String officeAddress2 = agent.getOfficeAddress2();
			tv = (TextView) rootView.findViewById(R.id.button_office_address_2);
			if (tv != null && !TextUtils.isEmpty(officeAddress2)) {
				tv.setText("Apt/Suite: " + officeAddress2);
				tv.setVisibility(View.VISIBLE);
			}
			
			String address = agent.getFullAddress();
			tv = (TextView) rootView.findViewById(R.id.button_address);
			if (tv != null && !TextUtils.isEmpty(address)) {
				tv.setText("Address: " + address);
				tv.setVisibility(View.VISIBLE);
			}
			
			String city = agent.getFullCity();
			tv = (TextView) rootView.findViewById(R.id.button_city);
			if (tv != null && !TextUtils.isEmpty(city)) {
				tv.setText("City: " + city);
				tv.setVisibility(View.VISIBLE);
			}
			
			String fax = agent.getFax();
			tv = (TextView) rootView.findViewById(R.id.button_fax);
			if (tv != null && !TextUtils.isEmpty(fax)) {
				tv.setText("Office Fax: " + fax);
				tv.setVisibility(View.VISIBLE);
			}
			
			String escrow = agent.getEscrow();
			// Unlike the other rows, the escrow view is looked up only when there is a value; the
			// visible result is the same.
			if (!TextUtils.isEmpty(escrow)) {
				tv = (TextView) rootView.findViewById(R.id.button_escrow);
				if (tv != null) {
					tv.setText("Escrow: " + escrow);
					tv.setVisibility(View.VISIBLE);
				}
			}
		}
		return rootView;
	}
	
	public void setSearchListener(SavedSearchesDialogFragment.SearchCriteriaListener listener) {
		searchListener = listener;
	}

	/**
	 * Returns null when there are no arguments, and assumes the bundle holds an agent.
	 */
	public String getAgentName() {
		return getArguments() != null ? ((RosterAgent) getArguments().getParcelable("roster_agent")).getName() : null;
	}
	
	private View.OnClickListener createDialListener(final String phoneNumber) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For "555 0100" the URI is "tel:555 0100"; ACTION_DIAL opens the dialer with the
				// number filled in but does not place the call.
				String formattedNumber = "tel:" + phoneNumber;
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(formattedNumber));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					showErrorDialog(getString(R.string.no_phone_available_message), false);
				}
			}
		};
	}
}
