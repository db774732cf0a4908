/*
 * Hosts VowDialogFragment and turns its callbacks into an activity result. onCreate reads the
 * SHOW_VOW_AGREEMENT flag and the dialog title from the intent extras. It adds the fragment with
 * those values only when none is already in the container, and it always registers itself as the
 * listener. Agreeing finishes with RESULT_OK and dismissing with RESULT_CANCELED, both returning
 * the launching intent.
 */
package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.fragments.VowDialogFragment;

public class VowDialogActivity extends BaseFragmentActivity implements VowDialogFragment.VowDialogListener {
	protected static final String logTag = VowDialogActivity.class.getSimpleName();
	/**
	 * Protected so subclasses can use it; null when the intent carries no extras.
	 */
	protected String dialogTitle;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vow_dialog);
        
        Bundle extras = getIntent().getExtras();
        boolean showVow = false;
        if (extras != null) {
        	showVow = extras.getBoolean("com.aldevex.SHOW_VOW_AGREEMENT");
        	dialogTitle = extras.getString("com.aldevex.DIALOG_TIYLE");
        }
        
        VowDialogFragment vowDialog = (VowDialogFragment)getSupportFragmentManager().findFragmentById(
    		R.id.vow_dialog_fragment);
        Bundle args = new Bundle();
        args.putString("com.aldevex.DIALOG_TIYLE", dialogTitle);
        args.putBoolean("com.aldevex.SHOW_VOW_AGREEMENT", showVow);
        // A fragment restored after recreation is reused as is, so the new arguments apply only to
        // a fresh one; setListener below still runs so that either fragment reports to this
        // instance.
        if (vowDialog == null) {
        	vowDialog = new VowDialogFragment();
        	vowDialog.setArguments(args);
        	getSupportFragmentManager().beginTransaction().add(R.id.vow_dialog_fragment, vowDialog).commit();
        	// Executes the add immediately so the fragment is attached before setListener and
        	// before onCreate returns.
        	getSupportFragmentManager().executePendingTransactions();
        }
        vowDialog.setListener(this);
    }
	
	/**
	 * Implemented from VowDialogListener - called when a user agrees to the VOW agreement
	 */
	@Override
	public void onVowRegistered() {
		setResult(RESULT_OK, getIntent());		
		finish();
	}
	
	/**
	 * Implemented from VowDialogListener - called when the VOW dialog is closed
	 */
	@Override
	public void onDismissed() {
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}
}
