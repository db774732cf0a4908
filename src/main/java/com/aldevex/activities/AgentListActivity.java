/*
 * Shows the agent list fragment and, when an agent is picked, opens WebActivity on that agent's
 * URL. If that screen returns RESULT_OK, this screen closes too. The brand and email callbacks do
 * nothing.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.aldevex.fragments.AgentListFragment;
import com.aldevex.models.Agent;

public class AgentListActivity  extends BaseFragmentActivity implements AgentListFragment.AgentListListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores it and adding it again would stack a second copy.
		if(savedInstanceState == null) {
			AgentListFragment frag = new AgentListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onAgentSelected(Agent agent) {
		Intent webIntent = new Intent(getApplicationContext(), WebActivity.class);
		webIntent.putExtra("com.aldevex.SELECTED_AGENT", (Parcelable) agent);
		webIntent.putExtra("com.aldevex.URL", agent.getUrl());
		startActivityForResult(webIntent, 1);
	}

	@Override
	public void onAgentBrandSelected(String status) {
	}

	@Override
	public void onAgentEmailSelected(String email) {
	}
	
}
