/*
 * Shows a search form for roster agents and reports the user's actions to a host through
 * AgentRosterListener. BaseDialogFragment calls createContentView, which inflates the form, hides
 * the header when newInstance asked for it, and wires the search, cancel and reset buttons and the
 * office id keyboard action. performSearch reads each criterion only if its id resource exists in
 * the app package and trims it. It then shows an error alert when every criterion is empty, or
 * passes them all to the listener. The host must call setListener before a button press for
 * search, cancel or the reset notice to reach it.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.RosterAgent;

public class AgentRosterSearchFragment extends BaseDialogFragment {
	private static final String TAG = AgentRosterSearchFragment.class.getSimpleName();
	private View rootView;
	/**
	 * Defaults to false and is set from the "hide_header" argument when the view is created, so a
	 * fragment built without newInstance keeps its header.
	 */
	private boolean hideHeader;
	private AgentRosterListener listener;
	
	/**
	 * Keeps the flag in the arguments Bundle rather than a field, so it is still there when the
	 * system recreates the fragment; createContentView reads it back under the same key.
	 */
	public static AgentRosterSearchFragment newInstance(boolean hideHeader) {
		AgentRosterSearchFragment fragment = new AgentRosterSearchFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", hideHeader);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.agent_roster_search, container, false);
		if (rootView != null) {
			if (getArguments() != null) {
				hideHeader = getArguments().getBoolean("hide_header");
			}
			View headerView = rootView.findViewById(R.id.agent_roster_header);
			if (headerView != null && hideHeader) {
				headerView.setVisibility(View.GONE);
			}
			
			TextView titleView = (TextView) rootView.findViewById(R.id.roster_search_title);
			if (titleView != null) {
				titleView.setText(getString(R.string.agent_search));
			}
			
			Button searchButton = (Button) rootView.findViewById(R.id.btn_search);
			if (searchButton != null) {
				searchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						performSearch();
					}});
			}
			Button cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
			if (cancelButton != null) {
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onAgentRosterCancel();
						}
					}
				});
			}
			Button resetButton = (Button) rootView.findViewById(R.id.btn_reset);
			if (resetButton != null) {
				resetButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						resetFields();
					}});
			}
		    
			TextView officeIdField = (TextView) rootView.findViewById(R.id.office_id);
			if (officeIdField != null) {
				// When the brand config flag is on, the input type becomes plain text so letters
				// can be typed; otherwise the input type from the layout stays as it is.
				if (BrandConfig.getInstance().getBoolean("officeIdIncludeLetters")) {
					officeIdField.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				officeIdField.setOnEditorActionListener(new OnEditorActionListener() {
			        @Override
			        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        	// Only the search action starts a search, but the method returns true for
			        	// every action, so each editor action counts as handled here.
			        	if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			        		performSearch();
			        	}
			            return true;
			        }
			    });
			}
		    
			
		}
		return rootView;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Hides the soft keyboard when the fragment stops, using the root view's window token, so
		// the keyboard does not stay open after the form is gone.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}
	
	public void setListener(AgentRosterListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Only the direct children of the root view are visited, so an EditText inside a nested layout
	 * keeps its text. Focus is then cleared and the host is told about the reset.
	 */
	private void resetFields() {
		final ViewGroup container = (ViewGroup) rootView;
		int count = container.getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = container.getChildAt(i);
			if (childView instanceof EditText) {
				((EditText) childView).setText("");
			}
		}
		rootView.clearFocus();
		if (listener != null) {
			listener.onAgentRosterReset();
		}
	}
	
	public void performSearch() {
		// don't perform search when there are no criteria
	    String firstName = "";
	    String lastName = "";
	    String agentId = "";
	    String officeName = "";
	    String officeId = "";
	    String email = "";
	    final Resources res = getResources();
	    final String packageName = getContext().getPackageName();
	    
	    // getIdentifier returns 0 when the package has no id resource with that name, so a field
	    // absent from this build's layouts is skipped and its criterion stays "".
	    if (res.getIdentifier("first_name", "id", packageName) != 0) {
		    TextView firstNameField = (TextView) rootView.findViewById(R.id.first_name);
		    if (firstNameField != null) {
		    	firstName = firstNameField.getText().toString().trim();
		    }
	    }
	    if (res.getIdentifier("last_name", "id", packageName) != 0) {
		    TextView lastNameField = (TextView) rootView.findViewById(R.id.last_name);
		    if (lastNameField != null) {
		    	lastName = lastNameField.getText().toString().trim();
		    }
	    }
	    if (res.getIdentifier("office_name", "id", packageName) != 0) {
		    TextView officeNameField = (TextView) rootView.findViewById(R.id.office_name);
		    if (officeNameField != null) {
		    	officeName = officeNameField.getText().toString().trim();
		    }
	    }

	    // For agent id, office id and email, the id found by getIdentifier is passed straight to
	    // findViewById.
	    final int idAgentId = res.getIdentifier("agent_id", "id", packageName);
	    if (idAgentId != 0) {
		    TextView agentIdField = (TextView) rootView.findViewById(idAgentId);
		    if (agentIdField != null) {
		    	agentId = agentIdField.getText().toString().trim();
		    }
	    }
	    
	    final int idOfficeId = res.getIdentifier("office_id", "id", packageName);
	    if (idOfficeId != 0) {
		    TextView officeIdField = (TextView) rootView.findViewById(idOfficeId);
		    if (officeIdField != null) {
		    	officeId = officeIdField.getText().toString().trim();
		    }
	    }
	    
	    final int idEmail = res.getIdentifier("email", "id", packageName);
	    if (idEmail != 0) {
		    TextView emailField = (TextView) rootView.findViewById(idEmail);
		    if (emailField != null) {
		    	email = emailField.getText().toString().trim();
		    }
	    }
	    
	    // If all six criteria are empty after trimming, for example every field blank or holding
	    // only spaces, an error alert is shown and the listener is not called.
	    if (getActivity() != null && (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) 
	    		&& TextUtils.isEmpty(officeName) && TextUtils.isEmpty(agentId) && TextUtils.isEmpty(officeId) && TextUtils.isEmpty(email))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.error).setMessage(R.string.empty_agent_search_error).setNeutralButton("Okay", null);
			AlertDialog dialog = alert.create();
			dialog.show();
		} else if (listener != null) {
			// The analytics event is logged only when a search is actually handed to the listener;
			// this form always passes "" as the invite id.
			FlurryAgent.logEvent("SearchAgentRoster");
			listener.onAgentRosterSearch(firstName, lastName, agentId, officeName, officeId, email, "");
		}
	}
	
	/**
	 * Callbacks the host implements. Each call site here checks for a null listener, so with none
	 * set, search and cancel do nothing and reset only clears the fields.
	 */
	public interface AgentRosterListener {
		public void onAgentRosterSelected(RosterAgent agent);
		public void onAgentRosterSearch(String firstName, String lastName, String agentId, String officeName, String officeId, String email, String inviteId);
		public void onAgentRosterCancel();
		public void onAgentRosterReset();
	}
}
