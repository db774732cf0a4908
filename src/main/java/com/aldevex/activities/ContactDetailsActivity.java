/*
 * Shows one contact's details by adding a ContactDetailsFragment for the "CONTACT_ID" extra to the
 * content view.
 */
package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.fragments.ContactDetailsFragment;

public class ContactDetailsActivity extends BaseFragmentActivity {
	private static final String TAG = ContactDetailsActivity.class.getSimpleName();

	private ContactDetailsFragment contactFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the fragment, so it is added only once, and
		// contactFragment stays null after a restore.
		if (savedInstanceState == null) {
			final String contactId = getIntent().getStringExtra("com.aldevex.CONTACT_ID");
			contactFragment = new ContactDetailsFragment();
			contactFragment.setContactId(contactId);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, contactFragment).commit();
		}
	}

}
