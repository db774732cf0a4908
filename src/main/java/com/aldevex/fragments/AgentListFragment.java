/*
 * Shows the agent directory in a grid inside a dialog. It fetches the full list once in the
 * background and keeps it across instance-state saves. It then narrows the list by office and by
 * typed search text. Loading runs onStart, loadAgents, AgentLoadTask, onAgentsLoaded, showAgents
 * and then the adapter. Typing runs the text watcher, onSearchTextChanged and AgentSearchTask,
 * which filters the stored full list off the UI thread before showAgents. The fields agents (full
 * list), filteredAgents and searching are shared by every step. The brand flags emptyInitial and
 * randomOrder, read in onCreate, decide whether the grid starts empty and whether it is shuffled.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonSyntaxException;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.adapters.AgentAdapter;
import com.aldevex.api.AgentFacade;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.Agent;
import com.aldevex.util.MlsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AgentListFragment extends BaseDialogFragment {

    private static final String TAG = AgentListFragment.class.getSimpleName();

    /**
     * Callbacks for picking an agent; the listener is handed to the adapter, so the grid cells
     * call these.
     */
    public interface AgentListListener {
        void onAgentSelected(Agent agent);
        void onAgentBrandSelected(String agentId);
        void onAgentEmailSelected(String agentId);
    }

    protected GridView agentGrid;
    /**
     * Full directory as fetched or restored; null until the load task finishes, and null again if
     * the fetch failed.
     */
    protected List<Agent> agents;
    /**
     * List most recently handed to the adapter.
     */
    protected List<Agent> filteredAgents;
    protected AgentAdapter agentAdapter;
    protected AgentListListener listener;
    protected View rootView;
    /**
     * Non-null while a fetch is running, which keeps loadAgents from starting a second one.
     */
    protected AgentLoadTask loadTask;
    private boolean emptyInitial, randomOrder;
    /**
     * True after text with a word character was typed; decides how clearing the box restores the
     * grid.
     */
    private boolean searching = false;
    protected String searchText = null;

    /**
     * If the host activity isn't an AgentListListener, the error is only logged and listener stays
     * null until setListener is called.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (AgentListListener) activity;
        }
        catch(ClassCastException e) {
            Log.e(TAG, "Parent activity should implement AgentListListener interface");
        }
    }

    /**
     * Only the ArrayList saved under "agentList" is restored; with it present, loadAgents skips
     * the network fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            agents = savedInstanceState.getParcelableArrayList("agentList");
        }

        // The adapter receives the listener held at this moment, so a setListener call made after
        // onCreate doesn't reach it.
        agentAdapter = new AgentAdapter(getActivity(), null, listener);
        emptyInitial = BrandConfig.getInstance().getBoolean("mraEmptyInitialAgentList");
        randomOrder = BrandConfig.getInstance().getBoolean("mraRandomInitialAgentList");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key onCreate reads back.
        outState.putParcelableArrayList("agentList", (ArrayList<? extends Parcelable>) agents);
    }

    /**
     * The cancel button finishes the host activity, not just this dialog; the hint label is hidden
     * on phones.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.agent_list, container, false);
        if (rootView != null) {
            agentGrid = (GridView) rootView.findViewById(R.id.agent_list_view);
            agentGrid.setAdapter(agentAdapter);
            View cancelButton = rootView.findViewById(R.id.btn_cancel);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null) getActivity().finish();
                    }
                });
            }
            TextView searchText = (TextView) rootView.findViewById(R.id.agent_search_hint);
            if (searchText != null) {
                if (!BaseApplication.getInstance().isTablet()) searchText.setVisibility(View.GONE);
                if (searching) searchText.setText(getContext().getString(R.string.agent_select_search_hint));
            }
        }
        setupSearchBox();

        return rootView;
    }

    /**
     * On tablets the fragment may sit in a layout without being visible, so it loads only once
     * visible; on phones it always loads.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isVisible() || !BaseApplication.getInstance().isTablet()) {
            loadAgents();
        }
    }

    /**
     * Re-runs the search for text already in the box, so the grid matches the box when the
     * fragment comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        EditText editText = (EditText) rootView.findViewById(R.id.agent_search_box);
        if (editText != null && !TextUtils.isEmpty(editText.getText())) {
            onSearchTextChanged(editText.getText(), 0, 0, editText.getText().length());
        }
    }

    /**
     * Cancels a running fetch and closes its progress dialog, so neither outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            if (loadTask.progressDialog != null) {
                loadTask.progressDialog.dismiss();
            }
        }
    }

    /**
     * On a first start agents is still null here, so showAgents gets null until the task calls
     * onAgentsLoaded; after a restore the saved list appears at once.
     */
    public void loadAgents() {
        if (agents == null) {
            if (loadTask == null) {
                loadTask = new AgentLoadTask();
                loadTask.execute();
            }
        }
        if (!emptyInitial) {
            showAgents(agents);
        }
    }

    /**
     * Each keystroke goes to onSearchTextChanged; single-line with a Done action, so Enter closes
     * the keyboard instead of adding a line.
     */
    public void setupSearchBox() {
        EditText editText = (EditText)rootView.findViewById(R.id.agent_search_box);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                onSearchTextChanged(charSequence, i, i2, i3);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // no-op
            }
        });

        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * filteredAgents is the passed list itself, not a copy, so the office removals and the shuffle
     * below change the caller's list too.
     */
    public void showAgents(List<Agent> agents) {
        filteredAgents = agents;
        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
            // agentIsOffice is stored as a string, and only "1" counts as an office.
            boolean isOffice = prefs.getString("agentIsOffice","").equals("1");
            // An office page's "Our agents" link names its office; else an office brand's current office.
            String officeId = getActivity().getIntent().getStringExtra("com.aldevex.OFFICEID");
            // The office filter runs when an office id arrived in the intent, or when office
            // branding is on and the saved agent is an office. Example: with officeId "12", an
            // agent whose office id is "7" is removed.
            if (agents != null && (officeId != null || BrandConfig.getInstance().getBoolean("mraOfficeBrandingEnabled") && isOffice)) {
                if (officeId == null) officeId = MlsManager.getInstance().getCurrentOfficeId();
                Iterator<Agent> iterator = filteredAgents.iterator();
                while (iterator.hasNext()) {
                    Agent ag = iterator.next();
                    if (!ag.getOfficeId().equals(officeId)) {
                        iterator.remove();
                    }
                }
            }
        }

        // Search results keep their filtered order; only the unsearched list is shuffled.
        if (randomOrder && !searching && filteredAgents != null) {
            Collections.shuffle(filteredAgents);
        }
        if (searching) {
            TextView searchText = (TextView) rootView.findViewById(R.id.agent_search_hint);
            if (searchText != null) {
                // Relies on filteredAgents being non-null while searching, which holds because
                // search tasks always return a list.
                if (!filteredAgents.isEmpty())
                    searchText.setText(getContext().getString(R.string.agent_select_search_hint));
            }
            agentAdapter.setAgents(filteredAgents);
        }
        // With an empty initial list, the grid is filled only by search results above.
        if (!emptyInitial) agentAdapter.setAgents(filteredAgents);
    }

    /**
     * The branding instructions are shown before the list is applied; a BadTokenException from a
     * window that is already gone is logged and loading goes on.
     */
    protected void onAgentsLoaded(List<Agent> agents) {
        if (BrandConfig.getInstance().getBoolean("mraUseBrandedAgentForColor")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.branding_instructions_title));
            builder.setMessage(R.string.branding_instructions);
            builder.setNeutralButton(getString(R.string.ok), null);
            try {
                builder.show();
            }
            catch(WindowManager.BadTokenException e) {
                Log.e(TAG, "BadTokenException inside onCreateView() of AgentListFragment");
            }
        }
        this.agents = agents;
        if (agents == null) {
            showErrorDialog(getString(R.string.network_problem), true);
        }
        else {
            // Reads the same flag as emptyInitial and passes an empty list, so the grid stays
            // blank until a search. The full list is still kept in this.agents.
            showAgents(BrandConfig.getInstance().getBoolean("mraEmptyInitialAgentList") ? new LinkedList<Agent>(): agents);
        }
    }

    protected void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        // The query must hold at least one word character: "  " or "--" counts as clearing the
        // box, while "ann" searches. That lowercased query matches "Joanne Smith".
        if (!TextUtils.isEmpty(s) && String.valueOf(s).matches(".*\\w.*")) {
            EditText editText = (EditText) rootView.findViewById(R.id.agent_search_box);
            String text = editText.getText().toString().toLowerCase();
            new AgentSearchTask(agents).execute(text);
            // Set after starting the task; the result is applied on the UI thread later, so
            // searching is already true when showAgents runs.
            searching = true;
        }
        else {

            // Clearing restores the grid once: shuffled again for random order, emptied with the
            // first hint for an empty initial list, otherwise the full list.
            if (searching) {
                if (!emptyInitial && randomOrder) {
                    agentAdapter.shuffle();
                }
                else if (emptyInitial) {
                    agentAdapter.clear();
                    agentGrid.requestLayout();
                    TextView searchText = (TextView) rootView.findViewById(R.id.agent_search_hint);
                    if (searchText != null)
                        searchText.setText(getContext().getString(R.string.agent_search_hint));
                }
                else {
                    agentAdapter.setAgents(agents);
                }
            }
            searching = false;
        }
    }

    public void setListener(AgentListListener listener) {
        this.listener = listener;
    }

    /**
     * Each keystroke starts a new task, and earlier ones aren't cancelled.
     */
    private class AgentSearchTask extends AsyncTask<String, Void, List<Agent>> {

        /**
         * Reference to the full list taken when the task was created.
         */
        List<Agent> agents;

        public AgentSearchTask(List<Agent> agents) {
            this.agents = agents;
        }

        @Override
        protected List<Agent> doInBackground(String... params) {
            return filterAgents(params);
        }

        @Override
        protected void onPostExecute(List<Agent> agents) {
            onFilterDone(agents);
        }

        /**
         * Case-insensitive substring match on the directory name; params[0] is already lowercased
         * by the caller. A null list gives an empty result. Results go into a new list, so later
         * office removals don't touch the full list.
         */
        protected List<Agent> filterAgents(String... params) {
            List<Agent> results = new LinkedList<>();
            if (agents != null) {
                for (Agent a : agents) {
                    String name = a.getNameForDirectory();
                    if (name.toLowerCase().contains(params[0])) {
                        results.add(a);
                    }
                }
            }
            return results;
        }

        protected void onFilterDone(List<Agent> agents) {
            AgentListFragment.this.showAgents(agents);
        }

    }

    /**
     * Fetches the directory with a progress dialog shown on the UI thread before and dismissed
     * after.
     */
    private class AgentLoadTask extends AsyncTask<Void, Void, List<Agent>> {
        private ProgressDialog progressDialog;

        @Override
        protected List<Agent> doInBackground(Void... params) {
            return fetchAgents(params);
        }

        @Override
        public void onPostExecute(List<Agent> agents) {
            onAgentsFetched(agents);


        }

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_agent_list));
        }

        /**
         * A JsonSyntaxException yields null, which onAgentsLoaded reports as a network problem.
         */
        protected List<Agent> fetchAgents(Void... params) {
            AgentFacade facade = new AgentFacade();
            List<Agent> a = null;
            try {
                a = facade.fetchAgents().getResults();
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            return a;
        }

        /**
         * Dismissing a dialog whose window is gone can throw IllegalArgumentException. Then
         * loadTask stays set and the agents are never applied. Otherwise loadTask is cleared and
         * the event is logged, even when the fetch returned null.
         */
        public void onAgentsFetched(List<Agent> agents) {
            try {
                progressDialog.dismiss();
                loadTask = null;
                AgentListFragment.this.onAgentsLoaded(agents);
                FlurryAgent.logEvent("AccessedAgentDirectory");
            }
            catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
