/*
 * Hosts the registration form and reports its outcome to whoever launched this activity. On first
 * creation it builds a RegistrationDialogFragment by name through the application. It then decides
 * whether the terms check is required, registers itself as the fragment's listener, and adds the
 * fragment as the whole content view. Success or cancel sets RESULT_OK or RESULT_CANCELED with the
 * launching intent as the data and closes the activity. A result of RESULT_OK for request code 1
 * coming back from a child activity counts as a successful registration.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.RegistrationDialogFragment;

public class RegisterActivity extends BaseFragmentActivity implements RegistrationDialogFragment.RegistrationListener {
    
	/** Called when the Activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // only instantiate the registration fragment when not restoring from a saved state
        if (savedInstanceState == null) {
        	
        	BaseApplication application = BaseApplication.getInstance();
        	
        	String fragmentName = RegistrationDialogFragment.class.getSimpleName();	
        	
            RegistrationDialogFragment regFragment = (RegistrationDialogFragment)application.createFragment(fragmentName);
            if (regFragment != null) {
            	
            	boolean requireVow2DataTerms;
            	
            	Bundle extras = getIntent().getExtras();
            	// A launching extra overrides the brand setting; when extras exist but lack the
            	// key, the brand setting applies.
            	if (extras != null && extras.containsKey("com.aldevex.REQUIREVOW")) {
            		requireVow2DataTerms = extras.getBoolean("com.aldevex.REQUIREVOW");
            	} else {
            		BrandConfig brand = BrandConfig.getInstance();
            		requireVow2DataTerms = brand.getBoolean("mraRequireTermsOnRegistration");
            	}
            	
            	regFragment.setRequireTermsCheck(requireVow2DataTerms);
            	regFragment.setRegistrationListener(this);
            	
            	getSupportFragmentManager().beginTransaction().
            			add(android.R.id.content, regFragment).commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    	// Only request code 1 is handled, and only RESULT_OK counts as success; any other code or
    	// result is ignored and leaves this activity open.
    	switch(requestCode) {
        
	    	case 1:
	    		if (resultCode == Activity.RESULT_OK)
	    			onRegistrationSuccessful();
	    		break;
    	
	    	default:
	    		break;
        }
    }

	@Override
	public void onRegistrationSuccessful() {

		// The launching intent is returned as the result data, so the caller gets its own extras
		// back.
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onRegistrationCancelled() {

		setResult(Activity.RESULT_CANCELED, getIntent());
		finish();
	}
}
