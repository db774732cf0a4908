package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.R;

public class TermsOfUseDialogActivity extends VowDialogActivity {
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.dialog_terms_of_use_agreement);
	}
}
