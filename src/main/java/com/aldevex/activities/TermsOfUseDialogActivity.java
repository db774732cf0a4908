/*
 * Reuses VowDialogActivity's startup and its RESULT_OK or RESULT_CANCELED handling, but swaps in
 * the terms-of-use layout and removes the VOW fragment that the parent's onCreate added.
 */
package com.aldevex.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.aldevex.R;

public class TermsOfUseDialogActivity extends VowDialogActivity {
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.dialog_terms_of_use_agreement);
    	// the terms layout replaces the VOW form's container, so the form goes too
    	Fragment vowDialog = getSupportFragmentManager().findFragmentById(R.id.vow_dialog_fragment);
    	if (vowDialog != null) {
    		getSupportFragmentManager().beginTransaction().remove(vowDialog).commit();
    		// Running the removal immediately means the fragment is gone before onCreate returns.
    		getSupportFragmentManager().executePendingTransactions();
    	}
	}
}
