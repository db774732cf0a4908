package com.aldevex.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.aldevex.R;

/**
 * Plain host whose layout supplies all of its content.
 */
public class ContactActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
	}
}
