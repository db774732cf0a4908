/*
 * Hosts AddContactFragment for the contact id and parcelable contact passed in the intent, and
 * turns its edit, cancel and delete callbacks into activity results before finishing.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;

import com.aldevex.apis.IMraContact;
import com.aldevex.fragments.AddContactFragment;

public class EditContactActivity extends BaseFragmentActivity implements AddContactFragment.AddContactListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped after recreation, because the fragment manager restores the existing fragment.
		if (savedInstanceState == null) {
			AddContactFragment fragment = AddContactFragment.newInstance(getIntent()
					.getStringExtra("com.aldevex.CONTACT_ID"), getIntent().getParcelableExtra("com.aldevex.CONTACT"));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onContactEditSuccessful(String contactId, IMraContact contact,
			boolean IsNewContact) {
		Intent data = new Intent();
		data.putExtra("com.aldevex.CONTACT", contact);
		// When no id was passed in, the contact's own id is returned instead.
		data.putExtra("com.aldevex.CONTACT_ID", contactId != null ? contactId : contact.getId());
		data.putExtra("com.aldevex.IS_NEW_CONTACT", IsNewContact);
		
		setResult(RESULT_OK, data);
		finish();

	}

	@Override
	public void onContactEditCancelled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onContactDeleteSuccessful() {
		// Deletion returns RESULT_OK with no data, so callers can tell it apart from an edit only
		// by the missing extras.
		setResult(RESULT_OK);
		finish();
	}
}
