/*
 * Shows an info screen: the logo and the licenses link open web pages through ACTION_VIEW intents,
 * the "developed for" line is formatted with the brand name from BrandConfig, and an agent-list
 * entry is made visible when the brand sets "mraAgentListFirst". agentClick takes a View
 * parameter, the signature used for click handlers named in a layout, and opens the agent list
 * activity found by name.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;

public class InfoActivity extends BaseActivity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.info_view );

		FlurryAgent.logEvent("MainMenuInfoButtonClicked");
		View.OnClickListener aldeVexClickListener = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent i;
				i = new Intent( "android.intent.action.VIEW", Uri.parse(
						"http://www.aldevex.com" ) );
				InfoActivity.this.startActivity( i );
			}
		};

		ImageView logo = (ImageView) 
				this.findViewById( R.id.aldevex_logo );
		
		logo.setOnClickListener( aldeVexClickListener );

        BaseApplication baseApp = (BaseApplication)getApplicationContext();
		
		TextView viewLicenses = (TextView) this.findViewById( R.id.view_licenses );
        viewLicenses.setText( String.format( this.getString( R.string.view_licenses ) ) );
        viewLicenses.setOnClickListener( new View.OnClickListener() 
        {
			@Override
			public void onClick( View v ) 
			{
	            Intent i = new Intent( "android.intent.action.VIEW", Uri.parse( "http://www.aldevex.com/android-licenses/" ) );
	            InfoActivity.this.startActivity( i );
			}
		}  );

        String brandName = BrandConfig.getInstance().getBrandName();
        TextView developedBy = (TextView) this.findViewById( R.id.developed_by );
        // The brand name fills the first format argument of the developed_for string.
        developedBy.setText( String.format( this.getString( R.string.developed_for ), brandName ) );
		
        if( BrandConfig.getInstance().getBoolean( "mraAgentListFirst" ) )
        {
        	// show the agent list entry when it is configured to come first
        	
        	int agentListId = 
        			getResources().getIdentifier( "agent_list", "id", BrandConfig.getInstance().getBrandClass() );
        	   
        	View container = null;
        	if( agentListId != 0 )
        	{
        		container = this.findViewById( agentListId );
        	}
        	
        	if( container != null )
        	{
        		container.setVisibility( View.VISIBLE );
        	}
        	
        }
        
	}
	
	public void agentClick( View v )
	{
        BaseApplication baseApp = (BaseApplication)getApplicationContext();

		try
		{
			// If the class cannot be resolved the error is only logged and no screen opens.
			startActivity( new Intent( this.getApplicationContext(), baseApp.findClass( "activities.AgentListActivity" ) ) );
		}
		catch( ClassNotFoundException e )
		{
			Log.e( "InfoActivity", "Agent list activity class not found", e );
		}
	}

}
