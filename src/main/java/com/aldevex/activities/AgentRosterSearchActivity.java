/*
 * Shows the roster search form and, on a search, starts the results screen with the entered
 * criteria, then finishes so Back from the results skips the form. The results activity is found
 * by name through BaseApplication.findClass. If it is missing, the error is logged and the form
 * stays open. The selection and reset callbacks do nothing here.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.fragments.AgentRosterSearchFragment;
import com.aldevex.models.RosterAgent;

public class AgentRosterSearchActivity extends BaseFragmentActivity implements AgentRosterSearchFragment.AgentRosterListener {
	private static final String logTag = AgentRosterSearchActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState == null) {
			AgentRosterSearchFragment frag = new AgentRosterSearchFragment();
			// Registers this activity to receive the fragment's search and cancel callbacks.
			frag.setListener(this);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
		}
	}
	
	@Override
	public void onAgentRosterSearch(String firstName, String lastName,
			String agentId, final String officeName, String officeId, String email, String inviteId) {
		
		BaseApplication app = BaseApplication.getInstance();
		try {
			Class<?> resultsActivity = app.findClass("activities.AgentRosterResultsActivity");
			Intent agentRosterResultsIntent = new Intent(this, resultsActivity);
			// Only non-null criteria are added, so the results screen reads null for any missing
			// field. The invite id is not forwarded.
			if(firstName != null) {
				agentRosterResultsIntent.putExtra("com.aldevex.FIRST_NAME", firstName);
			}
			if(lastName != null) {
				agentRosterResultsIntent.putExtra("com.aldevex.LAST_NAME", lastName);
			}
			if(officeName != null) {
				agentRosterResultsIntent.putExtra("com.aldevex.OFFICE_NAME", officeName);
			}
			if(agentId != null) {
				agentRosterResultsIntent.putExtra("com.aldevex.AGENT_ID", agentId);
			}
			if(officeId != null) {
				agentRosterResultsIntent.putExtra("com.aldevex.OFFICE_ID", officeId);
			}
			if(email != null) {
				agentRosterResultsIntent.putExtra("com.aldevex.EMAIL_ADDRESS", email);
			}
			startActivity(agentRosterResultsIntent);
			// Finishing only after a successful start keeps the form out of the back stack; if the
			// class lookup fails, the form stays open.
			finish();
		} catch (ClassNotFoundException e) {
			Log.e(logTag, "Agent roster results activity not found");
			return;
		}
	}

	@Override
	public void onAgentRosterCancel() {
		// Cancel returns the caller its own launch intent with RESULT_CANCELED.
		Intent result = getIntent();
		setResult(Activity.RESULT_CANCELED, result);
		finish();
	}

	@Override
	public void onAgentRosterSelected(RosterAgent selectedAgent) {
	}

	@Override
	public void onAgentRosterReset() {
	}
}
