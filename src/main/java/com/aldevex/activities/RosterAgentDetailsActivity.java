/*
 * Fills the whole content area with an AgentDetailFragment for the RosterAgent parcelled into the
 * intent.
 */
package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.fragments.AgentDetailFragment;
import com.aldevex.models.RosterAgent;

/**
 * Details of the roster agent chosen in the roster results ("com.aldevex.SELECTED_AGENT").
 */
public class RosterAgentDetailsActivity extends BaseFragmentActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// After recreation the fragment manager restores the fragment, so it is added only on
		// first creation.
		if( savedInstanceState == null )
		{
			RosterAgent agent = getIntent().getParcelableExtra( "com.aldevex.SELECTED_AGENT" );
			getSupportFragmentManager().beginTransaction()
					.add( android.R.id.content, AgentDetailFragment.newInstance( agent, false ) ).commit();
		}
	}
}
