/*
 * Binds a list of agents to recycled list rows, filling in name, phone, email, city, a shortened
 * office name and a remote photo. The remembered agent id starts from the stored preference and is
 * updated when a brand icon or tablet photo is clicked. Rows bound afterwards mark that agent's
 * icon as selected. Click handling depends on whether a listener was given: without one, no
 * brand-icon or row handlers are attached. With one, rows that have a brand icon expose it for
 * app-distribution agents, while rows without it select the whole agent.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.AgentListFragment;
import com.aldevex.models.Agent;
import com.aldevex.util.ViewFinder;
import com.aldevex.widgets.WebImage;

import java.util.Collections;
import java.util.List;

public class AgentAdapter extends BaseAdapter {

    private Context context;
    private List<Agent> agents;
    private AgentListFragment.AgentListListener listener;
    private String selectedAgentId;
    /**
     * True only when a listener was passed in; it gates the brand-icon and row click handlers in
     * getView.
     */
    private boolean clickable;

    public AgentAdapter(Context context, List<Agent> agents, AgentListFragment.AgentListListener listener) {
        this.context = context;
        this.agents = agents;
        this.listener = listener;
        clickable = (this.listener != null);

        SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
        // Falls back to "0" when no agent id has been stored, so an icon is marked only for an
        // agent whose id equals that value.
        selectedAgentId = prefs.getString("agentId", "0");
    }

    public void setAgents(List<Agent> agents) {
        this.agents = agents;
        notifyDataSetChanged();
    }

    /**
     * Empties the list in place, so the list passed to the constructor or to setAgents is cleared
     * as well. Does nothing when the list is null.
     */
    public void clear() {
        if (agents != null) {
            agents.clear();
            notifyDataSetInvalidated();
        }
    }

    public void shuffle() {
        Collections.shuffle(agents);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return agents != null ? agents.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return agents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever the list is shuffled or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Agent agent = agents.get(position);

        // Rows are recycled, so values set below replace those left by the agent previously bound
        // to the row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.agent_list_row, parent, false);
        }

        TextView tv = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_name);
        if (tv != null) {
            tv.setText(agent.getDisplayNameForDirectory());
        }

        tv = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_phone);
        if (tv != null) {
            tv.setText(agent.getPhoneNumber());
        }

        tv = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_email);
        if (tv != null) {
            tv.setText(agent.getEmail());
            // A new click listener is attached on each bind, replacing the one from the previous
            // agent on a recycled row.
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAgentEmailSelected(agent.getEmail());
                    }
                }
            });
        }

        final ImageView brandIcon = (ImageView) ViewFinder.findCachedView(convertView, R.id.brand_agent_icon);
        if (clickable) {
            if (brandIcon != null) {
                if (agent.appDist()) {
                    brandIcon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The clicked icon is marked selected at once; other rows pick up the
                            // change through selectedAgentId when they are next bound.
                            v.setSelected(true);
                            if (listener != null) {
                                listener.onAgentBrandSelected(agent.getAgentId());
                            }

                            selectedAgentId = agent.getAgentId();
                        }
                    });

                    brandIcon.setSelected(agent.getAgentId().equals(selectedAgentId));
                    brandIcon.setVisibility(View.VISIBLE);
                } else {
                    brandIcon.setVisibility(View.GONE);
                }

            } else {
                // Rows without a brand icon make the whole row select the agent. listener is
                // non-null here, because clickable is true only when a listener exists.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onAgentSelected(agent);
                    }
                });
            }
        }

        // Show the agent's city when enabled in the brand config
        String key = "mraShowCityInAgentList";
        tv = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_city);
        if (tv != null && BrandConfig.getInstance().getBoolean(key)) {
            tv.setText(agent.getCity());
            tv.setVisibility(View.VISIBLE);
        }

        // Shortens office name by keeping the part after "- "
        tv = (TextView) ViewFinder.findCachedView(convertView, R.id.agent_office_name);
        if (tv != null) {
            String s = agent.getOfficeName();
            // Splits on "- ": "North Office - Downtown" shows "Downtown". A name with a hyphen but
            // no "- " yields one part and is shown whole.
            String[] parts = s.split("- ");
            tv.setText(s.contains("-") && parts.length > 1 ? parts[1] : s);
        }

        WebImage photoView = (WebImage) ViewFinder.findCachedView(convertView, R.id.agent_photo_thumb);
        String photoUrl = agent.getPhotoUrl();
        // Only rows with a photo URL start a load. Otherwise the else branch cancels any pending
        // load and clears the image and click handler left on a recycled row.
        if (photoView != null && !TextUtils.isEmpty(photoUrl)) {
            photoView.loadImage(photoUrl);

            // Make images clickable if they are app dist on a tablet
            if (BaseApplication.getInstance().isTablet()) {
                photoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only app-distribution agents react. The brand icon captured above is
                        // updated directly when the row has one.
                        if (agent.appDist()) {
                            if (brandIcon != null) {
                                brandIcon.setSelected(true);
                            }
                            if (listener != null) {
                                listener.onAgentBrandSelected(agent.getAgentId());
                            }

                            selectedAgentId = agent.getAgentId();
                        }
                    }

                });
            }
        } else if (photoView != null) {
            photoView.cancelLoad();
            photoView.setImageDrawable(null);
            photoView.setOnClickListener(null);
        }

        return convertView;
    }
}
