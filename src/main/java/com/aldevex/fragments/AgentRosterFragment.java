/*
 * Runs an agent roster search on the seven text fields stored in the fragment arguments and lists
 * the matching agents. createContentView sets up the adapter, restores any saved results and calls
 * loadSearchResults. loadSearchResults starts a SearchTask only while the adapter is empty. The
 * task shows a loading view, fetches through RosterFacade in the background, then fills the
 * adapter or shows an error. onStop cancels a running task, onStart starts it again, and
 * onSaveInstanceState keeps the list so that a recreated fragment skips the network call. Row
 * clicks go to the roster listener, and a row's listings link goes to the search criteria
 * listener.
 */
package com.aldevex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.FilterCriteria;
import com.aldevex.api.RosterFacade;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.RosterAgent;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.util.ViewFinder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays list of agents, which user can then select from
 */
public class AgentRosterFragment extends BaseDialogFragment {
	
	/**
	 * Kept as a field because SearchTask callbacks and onStart use it after createContentView
	 * returns.
	 */
	private View rootView;
	
	// adapter that contains the agents from search results
	private AgentAdapter2 agentAdapter;
	/**
	 * The most recent task; replaced by each new load and checked for cancellation in onStart.
	 */
	private SearchTask searchTask;
	
	private SavedSearchesDialogFragment.SearchCriteriaListener searchCriteriaListener;
	private AgentRosterSearchFragment.AgentRosterListener agentRosterListener;
	
	/**
	 * The seven strings must keep this order end to end: loadSearchResults passes them to
	 * SearchTask, and doSearch reads them by index, params[0] for first name through params[6] for
	 * phone number.
	 */
	public static AgentRosterFragment newInstance(String firstName, String lastName, String agentId, String officeName, String officeId, String emailAddress, String phoneNumber, boolean hideHeader) {
		AgentRosterFragment fragment = new AgentRosterFragment();
		Bundle args = new Bundle();
		args.putString("first_name", firstName);
		args.putString("last_name", lastName);
		args.putString("agent_id", agentId);
		args.putString("office_name", officeName);
		args.putString("office_id", officeId);
		args.putString("email_address", emailAddress);
		args.putString("phone_number", phoneNumber);
		args.putBoolean("hide_header", hideHeader);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.agent_roster_results, container, false);
		if (rootView != null) {
			
			// Reused if the fragment outlives its view, so results it already holds keep
			// loadSearchResults from searching again.
			if (agentAdapter == null) {
				agentAdapter = new AgentAdapter2(inflater);
			}
			
			// Saved results go into the adapter before loadSearchResults runs below, so hasAgents
			// is true there and no new search starts.
			if (savedInstanceState != null) {
				ArrayList<RosterAgent> agents = savedInstanceState.getParcelableArrayList("results");
				if (agents != null) {
					agentAdapter.addAgents(agents);
				}
			}
			
			TextView title = (TextView) rootView.findViewById(R.id.roster_search_title);
			if (title != null) {
				title.setText(getString(R.string.agent_search));
			}
			
			final ListView listview = (ListView) rootView.findViewById(android.R.id.list);
			
			listview.setAdapter(agentAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// ListView calls this only for items the adapter reports enabled. Once getView
					// has bound a row with an agent_id view, every item reports disabled and
					// clicks stop arriving here.
					RosterAgent agent = (RosterAgent) agentAdapter.getItem(position);
					notifyAgentSelected(agent);
				}
			});
			
			Bundle args = getArguments();
			if (args != null) {
				boolean hideHeader = args.getBoolean("hide_header");
				if (hideHeader) {
					View view = rootView.findViewById(R.id.header);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					view = rootView.findViewById(R.id.roster_contacts_title);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				loadSearchResults(
						args.getString("first_name"),
						args.getString("last_name"), 
						args.getString("agent_id"),
						args.getString("office_name"),
						args.getString("office_id"),
						args.getString("email_address"),
						args.getString("phone_number"));
			}
		}
		
		return rootView;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (searchTask != null) {
			// cancel(true) may interrupt the background thread. A cancelled AsyncTask skips
			// onPostExecute, so showResults does not run for it.
			searchTask.cancel(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts a search that was cancelled in onStop while the view was kept.
		if (searchTask != null && searchTask.isCancelled() && rootView != null) {
			// loadSearchResults starts a new task here only if the adapter is still empty.
			Bundle args = getArguments();
			if (args != null) {
				loadSearchResults(
						args.getString("first_name"),
						args.getString("last_name"),
						args.getString("agent_id"),
						args.getString("office_name"),
						args.getString("office_id"),
						args.getString("email_address"),
						args.getString("phone_number"));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-empty list is saved, so a search that found nothing runs again after
		// recreation.
		if (agentAdapter != null && agentAdapter.hasAgents()) {
			outState.putParcelableArrayList("results", agentAdapter.agents);
		}
	}

	/**
	 * agentAdapter must already exist, so this works only after createContentView. With agents
	 * present it does nothing. While the list is empty, each call starts a new task and replaces
	 * searchTask without cancelling the earlier one.
	 */
	public void loadSearchResults(String firstName, String lastName, String agentId, String officeName, String officeId, String emailAddress, String phoneNumber) {
		if (!agentAdapter.hasAgents()) {
			searchTask = new SearchTask();
			searchTask.execute(firstName, lastName, agentId, officeName, officeId, emailAddress,  phoneNumber);
		}
	}
	
	public void setAgentRosterListener(AgentRosterSearchFragment.AgentRosterListener listener) {
		agentRosterListener = listener;
	}
	
	public void setSearchCriteriaListener(SavedSearchesDialogFragment.SearchCriteriaListener listener) {
		searchCriteriaListener = listener;
	}
	
	//--------------------------------------------------------------------------------------------
	
	private void notifyAgentSelected(RosterAgent agent) {
		if (agentRosterListener != null) {
			agentRosterListener.onAgentRosterSelected(agent);
		}
	}
	
	/**
	 * sets the text for the row identified by containerId. if text is empty
	 * then we'll hide the row entirely. textId is a textview within the row 
	 */
	private void setRowText(View parent, int containerId, int textId, CharSequence text) {
		// An empty or null text sets the row to GONE. A non-empty text sets it back to VISIBLE,
		// which matters when a recycled row was hidden for an earlier agent.
		View container = ViewFinder.findCachedView(parent, containerId);
		if (container != null) {
			if (!TextUtils.isEmpty(text)) {
				container.setVisibility(View.VISIBLE);
				TextView tv = (TextView) ViewFinder.findCachedView(parent, textId);
				if (tv != null) {
					tv.setText(text);
				}
			} else {
				container.setVisibility(View.GONE);
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	// embedded classes
	
	private class AgentAdapter2 extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<RosterAgent> agents;
		
		// if we're looking at agent details as opposed to search results
		private boolean itemsDisabled;
		
		public AgentAdapter2(LayoutInflater inflater) {
			this.inflater = inflater;		
			agents = new ArrayList<RosterAgent>();
		}
		
		public void addAgents(List<RosterAgent> results) {
			agents.addAll(results);
			notifyDataSetChanged();
		}
		
		public boolean hasAgents() {
			return agents.size() > 0;
		}

		@Override
		public int getCount() {
			// Guards against a null list although the constructor always creates one.
			return agents == null ? 0 : agents.size();
		}

		@Override
		public Object getItem(int position) {
			return agents.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it is not stable if the list changes.
			return position;
		}
		
		// only enable if we're looking at search results
		@Override
		public boolean areAllItemsEnabled() {
			return !itemsDisabled;
		}
		
		// only enable if we're looking at search results
		@Override
		public boolean isEnabled(int position) {
			return !itemsDisabled;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.roster_agent_list_item, parent, false);
			}
			
			final RosterAgent agent = agents.get(position);
			TextView tmpTextView = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_id);
			
			if (tmpTextView != null) {
				tmpTextView.setText(agent.getAgentId());
				// The flag is set before the detail block below, so the first such row already
				// gets its details filled.
				itemsDisabled = true;
			}
			
			tmpTextView = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_name);
			if (tmpTextView != null) {
				// With display name "Ann Lee" and memberships "ABC" the text is "Ann Lee - ABC";
				// blank memberships add nothing.
				String mls = TextUtils.isEmpty(agent.getMlsMemberships()) ? "" : " - " + agent.getMlsMemberships();
				tmpTextView.setText(agent.getDisplayName() + mls);
			}
			
			if (itemsDisabled) {
				
				setRowText(convertView, R.id.preferred_phone_row, R.id.preferred_phone, agent.getPreferredPhone());
				setRowText(convertView, R.id.agent_phone_row, R.id.agent_phone, agent.getPhoneNumber());
				setRowText(convertView, R.id.agent_cell_phone_row, R.id.agent_cell_phone, agent.getCellNumber());
				setRowText(convertView, R.id.agent_office_phone_row, R.id.agent_office_phone, agent.getOfficePhone());
				setRowText(convertView, R.id.agent_email_row, R.id.agent_email, agent.getEmail());
				setRowText(convertView, R.id.office_name_row, R.id.office_name, agent.getOfficeName());
				setRowText(convertView, R.id.office_address_1_row, R.id.office_address_1, agent.getOfficeAddress1());
				setRowText(convertView, R.id.office_address_2_row, R.id.office_address_2, agent.getOfficeAddress2());
				setRowText(convertView, R.id.agent_address_row, R.id.agent_address, agent.getFullAddress());
				setRowText(convertView, R.id.agent_city_row, R.id.agent_city, agent.getFullCity());
				setRowText(convertView, R.id.agent_office_fax_row, R.id.agent_office_fax, agent.getFax());
				
				// a brand can have the office id hidden
				if (BrandConfig.getInstance().getBoolean("agentRosterHideOfficeId")) {
					// Passing null hides the office id row for brands that hide it.
					setRowText(convertView, R.id.office_id_row, R.id.office_id, null);
				} else {
					setRowText(convertView, R.id.office_id_row, R.id.office_id, agent.getOfficeId());
				}
				
				TextView tv = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_email);
				// The handler is attached only for a non-empty email. Without one, setRowText has
				// already hidden the email row above.
				if (tv != null && !TextUtils.isEmpty(agent.getEmail())) {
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
				}
				
				tv = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_listings);
				if (tv != null) {
					// The handler is cleared explicitly because a recycled view may still carry
					// the previous agent's listener.
					if (TextUtils.isEmpty(agent.getAgentId())) {
						tv.setText("Listings NA");
						tv.setOnClickListener(null);
					} else {
						tv.setText("View Listings");
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// With no criteria listener set, the link does nothing when
								// clicked.
								if (searchCriteriaListener != null) {
									FilterCriteria fc = SearchCriteriaBuilder.createAgentCriteria(agent);
									searchCriteriaListener.onSearchCriteriaUpdated(fc);
								}
							}
						});
					}
				}
			}
			
			return convertView;
		}
	}
	
	private class SearchTask extends AsyncTask<String, Void, List<RosterAgent>> {
		
		private View loadingView;
		/**
		 * Stays network_problem unless doSearch catches a SocketTimeoutException, which switches
		 * it to the timeout message shown by showResults.
		 */
		private int errorMessageId = R.string.network_problem; // default
		
		@Override
		protected List<RosterAgent> doInBackground(String... params) {
			// Runs off the main thread. doSearch returns null on any caught failure, and
			// showResults treats null as an error.
			return doSearch(params);
		}

		@Override
		protected void onPostExecute(List<RosterAgent> results) {
			showResults(results);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work, so rootView must already be
			// inflated.
			loadingView = rootView.findViewById(R.id.loading_list_items);
			if (loadingView != null) {
				TextView loadingText = (TextView) loadingView.findViewById(R.id.loading_list_text);
				loadingText.setText(getString(R.string.loading_search_results));
				loadingView.setVisibility(View.VISIBLE);
			}
		}
		
		protected List<RosterAgent> doSearch(String... params) {
			RosterFacade facade = new RosterFacade();
			try {
				// Parameters go to fetchRoster in the same order newInstance stored them, first
				// name through phone number.
				return facade.fetchRoster(
						params[0], 
						params[1], 
						params[2], 
						params[3], 
						params[4], 
						params[5], 
						params[6]).getResults();
			} catch (IOException e) {
				if (e instanceof SocketTimeoutException) {
					errorMessageId = R.string.search_timeout_error;
				}
				e.printStackTrace();
			} catch (AldeVexException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void showResults(List<RosterAgent> results) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			if (results != null) {
				agentAdapter.addAgents(results);
				// Results are appended, not replacing the list. Zero results show the empty view,
				// and any other count hides it.
				rootView.findViewById(R.id.empty_list_view).setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
			} else 	 {
				// A null result shows an error dialog and also swaps the empty view's text for
				// "Error finding results".
				showErrorDialog(getString(errorMessageId), false);
				TextView emptyListView = (TextView) rootView.findViewById(R.id.empty_list_view);
				emptyListView.setText("Error finding results");
				emptyListView.setVisibility(View.VISIBLE);
			} 	
		}
	}

}
