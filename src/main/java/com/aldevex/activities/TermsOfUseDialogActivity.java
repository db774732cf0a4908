package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.AppResources;

public class TermsOfUseDialogActivity extends VowDialogActivity {
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(AppResources.Layout.dialog_terms_of_use_agreement);
	}
}
