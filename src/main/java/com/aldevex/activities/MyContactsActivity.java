/*
 * Shows the user's contacts in a ContactsFragment, and routes the add-contact and contact-details
 * screens through request code 11. A contact returned from either screen opens its details, and a
 * newly created contact first refreshes the list.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;

import com.aldevex.apis.IMraContact;
import com.aldevex.fragments.ContactsFragment;

public class MyContactsActivity extends BaseFragmentActivity implements ContactsFragment.ContactsListener
{
    /**
     * Tag used to find the same fragment again after the activity is recreated.
     */
    private static final String fragmentTag = ContactsFragment.class.getSimpleName();
    private ContactsFragment contactsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only a fresh start adds the fragment. On recreation the fragment manager has already
		// restored it, so adding it again would stack a second copy.
		if (savedInstanceState == null)
		{
			contactsFragment = ContactsFragment.newInstance(false);
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, contactsFragment, fragmentTag)
				.commit();
		}
		else
			contactsFragment = (ContactsFragment)getSupportFragmentManager().findFragmentByTag(fragmentTag);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// EditContactActivity and ContactDetailsActivity are both started with code 11, so results
		// from either screen arrive here.
		if (requestCode == 11 && resultCode == RESULT_OK && data != null)
		{
			IMraContact contact = (IMraContact)data.getParcelableExtra("com.aldevex.CONTACT");
			boolean isNewContact = data.getBooleanExtra("com.aldevex.IS_NEW_CONTACT", false);

			if (isNewContact && contactsFragment != null)
				contactsFragment.refreshContacts();

			// Jump straight to contact details screen.
			Intent intent = new Intent(this, ContactDetailsActivity.class);
			intent.putExtra("com.aldevex.CONTACT_ID", contact.getId());
			intent.putExtra("com.aldevex.IS_NEW_CONTACT", isNewContact);
			startActivityForResult(intent, 11);
		}
    }

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
		if (contactsFragment != null)
			contactsFragment.cancelLoading();
	}

	@Override
	public void onAddContactClicked()
	{
	    startActivityForResult(new Intent(this, EditContactActivity.class), 11);
	}

	@Override
	public void onContactSelected(String contactId)
	{
	}
}
