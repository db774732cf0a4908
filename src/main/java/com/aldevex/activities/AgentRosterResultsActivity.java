/*
 * Shows roster search results for the criteria passed in the intent extras and opens a details
 * screen for a chosen agent. The search screen only forwards criteria it has, so any extra read
 * here may be null. The details activity is looked up by name through BaseApplication.findClass,
 * and if it cannot be found only an error is logged. The search and reset callbacks do nothing
 * here.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.fragments.AgentRosterFragment;
import com.aldevex.fragments.AgentRosterSearchFragment;
import com.aldevex.models.RosterAgent;

public class AgentRosterResultsActivity extends BaseFragmentActivity  implements AgentRosterSearchFragment.AgentRosterListener {
	private static final String logTag = AgentRosterResultsActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		// Without extras no fragment is added and the screen stays empty.
		if(extras != null) {
			final String firstName = extras.getString("com.aldevex.FIRST_NAME");
			final String lastName = extras.getString("com.aldevex.LAST_NAME");
			final String agentId = extras.getString("com.aldevex.AGENT_ID");
			final String officeName = extras.getString("com.aldevex.OFFICE_NAME");
			final String officeId = extras.getString("com.aldevex.OFFICE_ID");
			final String email = extras.getString("com.aldevex.EMAIL_ADDRESS");

			// The fragment is added only on first creation, because the fragment manager restores
			// it after recreation.
			if(savedInstanceState == null) {
				// The phone number is passed as an empty string; it is not read from the intent.
				AgentRosterFragment frag = AgentRosterFragment.newInstance(firstName, lastName, agentId, officeName, officeId, email, "", false);
				frag.setAgentRosterListener(this);
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
			}
		}
	}

	@Override
	public void onAgentRosterSearch(
			String firstName, String lastName, String agentId,
			String officeName, String officeId, String email,
			String inviteId) {
	}

	@Override
	public void onAgentRosterSelected(RosterAgent selectedAgent) {
		BaseApplication app = BaseApplication.getInstance();
		try {
			Class<?> detailsActivity = app.findClass("activities.RosterAgentDetailsActivity");
			Intent agentDetailsIntent = new Intent(this, detailsActivity);
			// Passing the agent as an extra means RosterAgent must be Parcelable or Serializable
			// for this putExtra call to compile.
			agentDetailsIntent.putExtra("com.aldevex.SELECTED_AGENT", selectedAgent);
			startActivity(agentDetailsIntent);
		} catch (ClassNotFoundException e) {
			Log.e(logTag, "Agent roster details activity not found");
			return;
		}
	}

	@Override
	public void onAgentRosterReset() {
	}

	@Override
	public void onAgentRosterCancel() {
		// Cancel hands the caller back its own launch intent with RESULT_CANCELED.
		Intent result = getIntent();
		setResult(Activity.RESULT_CANCELED, result);
		finish();
	}
}
