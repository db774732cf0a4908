/*
 * Fills an agent contact card inside a container view and hides the card when no agent is
 * available. The agent comes either from fields stored in the "APP_PREFS" shared preferences or
 * from a remote fetch. Both paths build a string map of agent fields and pass it to
 * populateAgentViews, which sets the photo, name, phone, optional office phone and email button.
 * Every populated container is recorded in the static agentViews list, so clearAgentViews can
 * later hide them all at once. A container that gets hidden is removed from that list.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.api.AgentFacade;
import com.aldevex.models.Agent;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class AgentUtil {
	
	/**
	 * Shared by all callers. A container shown more than once is added again each time, because
	 * adds are not de-duplicated.
	 */
	private static ArrayList<View> agentViews = new ArrayList<View>();
	
	/**
	 * Hides every recorded container and empties the list; views that were never recorded keep
	 * their visibility.
	 */
	public static void clearAgentViews() {
		if (agentViews != null) {
			for (View v : agentViews) {
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
			agentViews.clear();
			agentViews = new ArrayList<View>();
		}
	}
	
	public static void showAgentFromPreferences(View viewContainer, 
			int nameViewId, int photoViewId, 
			int phoneButtonId, int emailButtonId) {
		showAgentFromPreferences(viewContainer, nameViewId, photoViewId, phoneButtonId, emailButtonId, false);
	}
	
	public static void showAgentFromPreferences(View viewContainer, 
												int nameViewId, int photoViewId, 
												int phoneButtonId, int emailButtonId, boolean showTouchBase) {
		// -1 means no office phone view. populateAgentViews only touches the office phone when
		// findViewById returns a view.
		showAgentFromPreferences(viewContainer, nameViewId, photoViewId, phoneButtonId, emailButtonId, -1, showTouchBase);
	}
	
	public static void showAgentFromPreferences(View viewContainer, 
			int nameViewId, int photoViewId, 
			int phoneButtonId, int emailButtonId, int officePhoneViewId, boolean showTouchBase) {
		// A null container is ignored without any logging.
		if (viewContainer != null) {
			SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
			// An agentId of "0" means no agent is stored, and that is also the default when the
			// key is absent. In that case the card is hidden instead of filled.
			String agentId = sp.getString("agentId", "0");
			if(!("0").equals(agentId))
			{
				Map<String, String> agentData = new HashMap<String, String>();
				agentData.put("agentName", sp.getString("agentName", ""));
				agentData.put("agentPhoneNumber", sp.getString("agentPhoneNumber", ""));
				agentData.put("agentOfficePhone", sp.getString("agentOfficePhone", ""));
				agentData.put("agentPhoto", sp.getString("agentPhoto", ""));
				agentData.put("agentEmail", sp.getString("agentEmail", ""));
				populateAgentViews(agentData, viewContainer, nameViewId, photoViewId, phoneButtonId, emailButtonId,officePhoneViewId, showTouchBase);
			}
			else
			{
				viewContainer.setVisibility(View.GONE);
				if (agentViews != null && agentViews.contains(viewContainer)) {
					agentViews.remove(viewContainer);
				}
			}
		}
	}

	/**
	 * Blocks the calling thread on task.get() until the remote fetch finishes. Returns null when
	 * no agent was found or when any step throws, after printing the stack trace.
	 */
	public static Agent loadAgent(String agentId, View viewContainer, 
			int nameViewId, int photoViewId, 
			int phoneButtonId, int emailButtonId, boolean showTouchBase) {
		
		AgentLoadTask task = new AgentLoadTask();
		task.execute(agentId);
		
		Agent result = null;
		Map<String, String> agentData = null;
		try {
			// Load remote agent data
			result = task.get();
			
			if (result != null) {
				TextView txtCompanyName = (TextView) viewContainer.findViewById(R.id.agent_company_name);
				// The company name is set only on this remote path; the preference path leaves
				// R.id.agent_company_name as it was.
				txtCompanyName.setText(result.getOfficeName());
				
				// Drop remote agent into viewContainer as configured
				agentData = new HashMap<String, String>();
				// Null fields become empty strings, so populateAgentViews can call length() and
				// split() on them. No office phone is supplied on this path.
				agentData.put("agentName", result.getName() != null ? result.getName() : "");
				agentData.put("agentPhoneNumber", result.getPrimaryPhone() != null ? result.getPrimaryPhone() : "");
				agentData.put("agentPhoto", result.getPhotoUrl() != null ? result.getPhotoUrl() : "");
				agentData.put("agentEmail", result.getEmail() != null ? result.getEmail() : "");
				populateAgentViews(agentData, viewContainer, nameViewId, photoViewId, phoneButtonId, emailButtonId, showTouchBase);
			} else {
				viewContainer.setVisibility(View.GONE);
				if (agentViews != null && agentViews.contains(viewContainer)) {
					agentViews.remove(viewContainer);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	private static void populateAgentViews(Map<String, String> agentData, View viewContainer, int nameViewId, int photoViewId,
			int phoneButtonId, int emailButtonId, boolean showTouchBase) {
		populateAgentViews(agentData, viewContainer, nameViewId, photoViewId,
				phoneButtonId, emailButtonId, -1, showTouchBase);
	}
	
	/**
	 * The photo, name, phone and email ids must all resolve inside viewContainer, because their
	 * views are used without null checks.
	 */
	private static void populateAgentViews(final Map<String, String> agentData, View viewContainer, int nameViewId, int photoViewId,
			int phoneButtonId, int emailButtonId, int officePhoneViewId, boolean showTouchBase) {
		viewContainer.setVisibility(View.VISIBLE);
		
		WebImage agentImage =  (WebImage) viewContainer.findViewById(photoViewId);
		if (agentData.get("agentPhoto") != null && agentData.get("agentPhoto").length() > 0) {
			agentImage.loadImage(agentData.get("agentPhoto"));
		} else {
			agentImage.setImageResource(R.drawable.no_agent_photo);
		}
		
		TextView agentName = (TextView) viewContainer.findViewById(nameViewId);
		// The agent name is joined into the format string itself, and "%s" becomes "Contact " only
		// when showTouchBase is set. For example, a name X gives "Contact X"; without
		// showTouchBase it gives just "X".
		agentName.setText(String.format("%s"+agentData.get("agentName"), (showTouchBase ? "Contact " : "")));
		
		TextView phone = (TextView) viewContainer.findViewById(phoneButtonId);
		phone.setText(agentData.get("agentPhoneNumber"));
		
		TextView officePhone = (TextView) viewContainer.findViewById(officePhoneViewId);
		if (officePhone != null) {
			officePhone.setText(agentData.get("agentOfficePhone"));
			officePhone.setVisibility(View.VISIBLE);
		}
		
		// The button text becomes "Email " plus the first space-separated word of the name, so "X
		// Y" gives "Email X". A button that is not a TextView keeps its text but still gets the
		// click listener.
		View emailButton = viewContainer.findViewById(emailButtonId);
		try{
			((TextView)emailButton).setText("Email " + agentData.get("agentName").split(" ")[0]);
		}
		catch (ClassCastException e) {
	    	Log.e("AgentUtil", "Agent email was not a TextView; skipping text change and setting onClickListener...");
	    }
		
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmailIntents.sendEmailFromResource(v.getContext(), R.string.email_us, agentData.get("agentEmail"));
			}
		});
		
		viewContainer.invalidate();
		
		// Recorded so clearAgentViews can hide this container later.
		agentViews.add(viewContainer);
	}
	
	/**
	 * Fetches one agent by id through AgentFacade off the UI thread; only the first parameter is
	 * used.
	 */
	private static class AgentLoadTask extends AsyncTask<String, Void, Agent> {

		@Override
		protected Agent doInBackground(String... params) {
			return fetchAgent(params);
		}

		protected Agent fetchAgent(String... params) {
			Agent result;

			// load remote agent data
			AgentFacade service = new AgentFacade();
			result = service.fetchAgent(params[0]);

			return result;
		}
	}
	
}
