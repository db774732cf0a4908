/*
 * Hosts the ContactFragment declared in its layout and handles AccountInfoView callbacks by
 * opening other screens. Target activities are looked up by name through
 * BaseApplication.findClass, and each navigation is skipped when the lookup fails.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.fragments.ContactFragment;
import com.aldevex.maps.ValueHolder;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.views.AccountInfoView;
import com.aldevex.widgets.ContactInfoView.ContactButtonType;

/**
 * Plain host whose layout supplies all of its content; it opens in the contact fragment's Contact Us state.
 */
public class ContactActivity extends BaseFragmentActivity implements AccountInfoView.AccountInfoListener {

	private static final String TAG = ContactActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		((ContactFragment) getSupportFragmentManager().findFragmentById(R.id.contact_fragment)).onContactInfoViewButtonClick(ContactButtonType.ContactUs);
	}

	@Override
	public void onMarkerInfoWindowClicked(ValueHolder valueHolder) {
		// The cast runs before the null check, so a value of another type throws
		// ClassCastException; the annotation must also be Parcelable for the extra below.
		IHomeAnnotation annotation = (IHomeAnnotation) valueHolder.getValue();
		Intent intent = screenIntent("activities.WebPropertyActivity");
		if (annotation != null && intent != null) {
			intent.putExtra("com.aldevex.URL", annotation.getUrl());
			intent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);
			startActivity(intent);
		}
	}

	/**
	 * Logout is deliberately left empty on this screen.
	 */
	@Override
	public void onAccountLogoutButtonClicked() {
	}

	@Override
	public void onSignInButtonClicked() {
		Intent intent = screenIntent("activities.SignInActivity");
		if (intent != null) {
			// Marks the sign-in screen to return here afterwards instead of moving on.
			intent.putExtra("com.aldevex.NEEDTORETURN", true);
			startActivity(intent);
		}
	}

	@Override
	public void onRegisterButtonClicked() {
		Intent intent = screenIntent("activities.RegisterActivity");
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Returns null when no class is registered under the name, so every caller must check before
	 * starting the intent.
	 */
	private Intent screenIntent(String name) {
		try {
			return new Intent(this, BaseApplication.getInstance().findClass(name));
		} catch (ClassNotFoundException ex) {
			Log.e(TAG, "Could not find " + name, ex);
			return null;
		}
	}
}
