/*
 * Presents a searchable, alphabetically sorted list of agents with contact details and a star for
 * choosing one agent. loadAgents starts a background task that fetches the agents and sorts them
 * by display name, then hands them to IndexedAgentAdapter, hides the progress view and shows the
 * list. Each edit of the search field re-filters the adapter by a lowercase substring of the agent
 * name. Email and star taps go to an AgentSearchListener, which can refuse a star; the starred
 * agent ID is also read from shared preferences when the adapter is built and by
 * refreshStarredAgent.
 */
package com.aldevex.views;

import com.aldevex.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.aldevex.config.BrandConfig;
import com.aldevex.api.AgentFacade;
import com.aldevex.models.Agent;
import com.aldevex.util.ViewFinder;
import com.aldevex.widgets.ListIndexSideBar;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AgentSearchView extends RelativeLayout {

    private AgentSearchListener listener;
    private EditText searchEditText;
    private IndexedAgentAdapter adapter;
    private ListView agentListView;
	/**
	 * Read once during inflation from brand config; when true, every row's star button is hidden.
	 */
	private boolean hideBranding;

	public AgentSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public AgentSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public AgentSearchView(Context context) {
		super(context);
		initViews(context);
	}

    /**
     * Rereads the starred agent ID from shared preferences and redraws the rows so the star icons
     * match; a missing key yields an empty ID, which matches no agent.
     */
    public void refreshStarredAgent() {
        SharedPreferences preferences = getContext().getSharedPreferences("APP_PREFS",Context.MODE_PRIVATE);
        String starredAgentId = preferences.getString("agentId", "");
        if (starredAgentId != null) {
            adapter.starredAgentId = starredAgentId;
            adapter.notifyDataSetChanged();
        }
    }

	/**
	 * Called by each constructor. The adapter is created before the list and the text watcher are
	 * wired, since both refer to it.
	 */
	private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.agent_search, this, true);

		hideBranding = BrandConfig.getInstance().getBoolean("mraVowHideBranding");
        adapter = new IndexedAgentAdapter(context);

        agentListView = (ListView)findViewById(R.id.agent_search_list);
        if (agentListView != null) {
            agentListView.setAdapter(adapter);
        }

        searchEditText = (EditText)findViewById(R.id.search_edit_text);
        if (searchEditText != null) {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every edit, including the one made by the clear button, so the list
                    // follows the current text.
                    adapter.filterAgents(s.toString());
                    // Keep the focus on the search field after filtering.
                    searchEditText.requestFocus();
                }
            });
        }

        ListIndexSideBar listIndexSideBar = (ListIndexSideBar) findViewById(R.id.side_bar);
        if (listIndexSideBar != null) {
            listIndexSideBar.setListView(agentListView);
        }

        View clearButton = findViewById(R.id.clear_text);
        if (clearButton != null) {
        	clearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		            if (searchEditText != null) {
		                // Clearing the editable fires the text watcher, which re-filters with an
		                // empty string and so shows all agents again.
		                searchEditText.getText().clear();
		            }
				}
			});
        }
	}

    public void setAgentSearchListener(AgentSearchListener listener) {
        this.listener = listener;
    }

	public void loadAgents() {
        // Reload the agent list only if it's never been loaded or it's empty.
        if (agentListView == null || agentListView.getAdapter().getCount() < 1) {
            // The fetched list reaches the adapter in onPostExecute, on the UI thread.
            new AgentListLoader().execute();
        }
	}

    /**
     * Keeps the full agent list and a filtered copy; rows, counts and section lookups are all
     * computed from filteredAgents, and getCount is forced to 0 when the brand wants an empty list
     * until the user types.
     */
    public class IndexedAgentAdapter extends BaseAdapter implements SectionIndexer {
        final private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private LayoutInflater inflater;
        /**
         * Last filter text in lowercase; null until filterAgents first runs, and reused by
         * setAgents so a newly loaded list keeps the current search.
         */
        private String filterText;
        private List<Agent> agents;
        private List<Agent> filteredAgents;

        // The shared preferences will hold the ID of the currently starred agent.
        private final SharedPreferences preferences;
        /**
         * Compared against each row's agent ID in getView; changed by star taps and by
         * refreshStarredAgent.
         */
        private String starredAgentId;
        private boolean emptyUntilFiltered;

        public IndexedAgentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            agents = new ArrayList<Agent>();
            filteredAgents = new ArrayList<Agent>();

            preferences = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
            starredAgentId = preferences.getString("agentId", "");

            // Influences whether to show the entire agent list before filtering by search keyword.
            emptyUntilFiltered = BrandConfig.getInstance().
                    getBoolean("mraEmptyInitialAgentList");
        }

        /**
         * Null or empty text becomes "", which every name contains, so all agents pass. Example:
         * "SMI" is lowered to "smi" and keeps "Jane Smith" but drops "Tom Brown". Observers are
         * notified only when the full list is non-empty.
         */
        public void filterAgents(String filterText) {
            if (TextUtils.isEmpty(filterText)) {
                filterText = "";
            }

            filterText = filterText.toLowerCase();
            this.filterText = filterText;
            filteredAgents.clear();

            for (Agent agent : agents) {
                if (agent.getName().toLowerCase().contains(filterText)) {
                    filteredAgents.add(agent);
                }
            }
            if (agents.size() > 0) {
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces the full list and reapplies the last filter text; before any search that text
         * is null, which filterAgents turns into "".
         */
        public void setAgents(List<Agent> agentList) {
            agents.clear();
            agents.addAll(agentList);
            filterAgents(filterText);
        }

        public int getCount() {
            // With the brand flag set, an empty search shows no rows even though filteredAgents
            // then holds every agent.
            if (emptyUntilFiltered && TextUtils.isEmpty(filterText)) {
                return 0;
            }
            else {
                return filteredAgents.size();
            }
        }

        public Agent getItem(int i) {
            return getAgent(i);
        }

        public Agent getAgent(int position) {
            return filteredAgents.get(position);
        }

        /**
         * Row IDs are just positions, so they change whenever the filter changes.
         */
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the row view when one is given and rebinds every field, including new click
         * listeners that capture this row's agent, so a recycled row acts only on its current
         * agent.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.indexed_agent_list_row, parent, false);
            }

            final Agent agent = getAgent(position);

            View emailView = ViewFinder.findCachedView(convertView, R.id.email);
            if (emailView != null) {
                emailView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAgentEmailClicked(agent.getEmail());
                        }
                    }
                });
            }

            ImageView starView = (ImageView)ViewFinder.findCachedView(convertView, R.id.star);
            if (starView != null) {
                starView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The star is set before asking the listener; if the listener returns
                        // false it is reset to "", which stars no agent. Without a listener the ID
                        // changes but the rows are not redrawn.
                        starredAgentId = agent.getAgentId();
                        if (listener != null) {
                            if (!listener.onAgentStarred(agent)) {
                                starredAgentId = "";    // reset starred status.
                            }
                            notifyDataSetChanged();
                        }
                    }
                });

                // An agent with an empty ID never shows as starred, so the empty-string reset
                // cannot light up any row.
                if (!TextUtils.isEmpty(agent.getAgentId()) && agent.getAgentId().equals(starredAgentId)) {
                    starView.setImageResource(R.drawable.btn_agent_star_selected);
                }
                else {
                    starView.setImageResource(R.drawable.agent_favorite_selector);
                }

        		if (hideBranding) {
        			starView.setVisibility(View.GONE);
        		}
            }

            WebImage agentPhotoView = (WebImage)ViewFinder.findCachedView(convertView, R.id.agent_photo);
            if (agentPhotoView != null) {
                // Agents without a photo URL get the default avatar, which also replaces any photo
                // left in a recycled row.
                if (agent.getPhotoUrl() != null) {
                    agentPhotoView.loadImage(agent.getPhotoUrl());
                }
                else {
                    agentPhotoView.setImageDrawable(AgentSearchView.this.getResources().
                            getDrawable(R.drawable.ic_default_avatar));
                }
            }

            TextView agentNameView = (TextView)ViewFinder.findCachedView(convertView, R.id.agent_name);
            if (agentNameView != null) {
                agentNameView.setText(agent.getName());
            }

            // Each phone line is shown only for a non-empty number and hidden otherwise, so a
            // recycled row never keeps the previous agent's number.
            String cellPhone = agent.getCellPhone();
            TextView cellPhoneView = (TextView)ViewFinder.findCachedView(convertView, R.id.cell_phone);
            if (cellPhoneView != null) {
                if (!TextUtils.isEmpty(cellPhone)) {
                    cellPhoneView.setText(buildLabel("Cell: ", cellPhone));
                    cellPhoneView.setVisibility(View.VISIBLE);
                }
                else {
                    cellPhoneView.setVisibility(View.GONE);
                }
            }

            String primaryPhone = agent.getPrimaryPhone();
            TextView primaryPhoneView = (TextView)ViewFinder.findCachedView(convertView, R.id.primary_phone);
            if (primaryPhoneView != null) {
                if (!TextUtils.isEmpty(primaryPhone)) {
                    primaryPhoneView.setText(buildLabel("Primary: ", agent.getPrimaryPhone()));
                    primaryPhoneView.setVisibility(View.VISIBLE);
                }
                else {
                    primaryPhoneView.setVisibility(View.GONE);
                }
            }

            String officePhone = agent.getOfficePhone();
            TextView officePhoneView = (TextView)ViewFinder.findCachedView(convertView, R.id.office_phone);
            if (officePhoneView != null) {
                if (!TextUtils.isEmpty(officePhone)) {
                    officePhoneView.setText(buildLabel("Office: ", officePhone));
                    officePhoneView.setVisibility(View.VISIBLE);
                }
                else {
                    officePhoneView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public Object[] getSections() {
            // Builds 26 single-letter sections, "A" through "Z", in order.
            String[] sections = new String[alphabet.length()];
            for (int i = 0; i < alphabet.length(); i++) {
                sections[i] = "" + alphabet.charAt(i);
            }
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // Scans rows in order and returns the first whose directory name, uppercased, starts
            // with a char equal to the section argument taken as a char code; an empty name ends
            // the scan with -1, and no match gives 0.
            for (int i = 0; i < getCount(); i++) {
                String item = getAgent(i).getDisplayNameForDirectory();
                if (TextUtils.isEmpty(item)) {
                    return -1;
                }
                if (item.toUpperCase().charAt(0) == section) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }
        
        /**
         * Only the title is bold: for "Cell: " and "555" the span covers indexes 0 to 6 of "Cell:
         * 555".
         */
        private CharSequence buildLabel(String title, String value) {
        	SpannableStringBuilder label = new SpannableStringBuilder(title + value);
        	label.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), 0);
        	return label;
        }
    }

    /**
     * Background task for loading agents.
     */
    private class AgentListLoader extends AsyncTask<Void, Void, List<Agent>> {
        @Override
        protected List<Agent> doInBackground(Void... params) {
            // Runs off the UI thread; sorts by display name with String.compareTo, which is
            // case-sensitive, so "Zoe" sorts before "adam".
            AgentFacade facade = new AgentFacade();
            List<Agent> agents = facade.fetchAgents().getResults();
            // The raw Comparator's Object overload casts both arguments and delegates to the Agent
            // overload.
            Collections.sort(agents, new Comparator() {
                public int compare(Object obj1, Object obj2) {
                    return compare((Agent) obj1, (Agent) obj2);
                }

                public int compare(Agent agent1, Agent agent2) {
                    return agent1.getDisplayName().compareTo(agent2.getDisplayName());
                }

            });

            return agents;
        }

        @Override
        protected void onPostExecute(List<Agent> agentList) {
            showAgents(agentList);
        }

        /**
         * Hands the sorted list to the adapter, which reapplies the current filter, then hides the
         * progress indicator and reveals the list.
         */
        protected void showAgents(List<Agent> agents) {
            ((IndexedAgentAdapter)agentListView.getAdapter()).setAgents(agents);
            View progress = findViewById(R.id.progress);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
            agentListView.setVisibility(View.VISIBLE);
        }
    }

    public interface AgentSearchListener {
        void onAgentEmailClicked(String email);
        /**
         * Return true to keep the star; returning false makes the row clear it again.
         */
        boolean onAgentStarred(Agent agent);
    }
}
