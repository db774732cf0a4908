/*
 * Hosts a WebFragment that shows a property page for an annotation passed in the launching intent,
 * and answers the fragment's callbacks for sign-in, registration, errors and saving a property to
 * a cart. The fragment is created once and found again by its tag after recreation, and the page
 * is loaded in onStart at most once per activity instance. When fusion is enabled, saving takes
 * two steps: onContactSelected keeps the contact in pendingContact and shows a cart picker, then
 * onCartSelected hands that contact to AddToCartTask and clears it. Otherwise AddToCartTask runs
 * at once with the chosen contact.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.apis.ApiRouter;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.RegistrationDialogFragment;
import com.aldevex.fragments.SignInFragment;
import com.aldevex.fragments.WebFragment;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.tasks.AddToCartTask;

public class WebPropertyActivity extends BaseFragmentActivity implements WebFragment.SaveToListener, WebFragment.WebFragmentListener, RegistrationDialogFragment.RegistrationListener, SignInFragment.SignInListener {
	
    /**
     * Contact id kept between the contact choice and the cart choice; cleared once the task
     * starts, but left set when onCartSelected rejects the annotation.
     */
    private String pendingContact;
    private IHomeAnnotation annotation;
    private WebFragment webFragment;
    /**
     * Lives only in memory, so after the activity is recreated it starts false and onStart loads
     * the page again into the restored fragment.
     */
    private boolean pageLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        String openedFrom = getIntent().getStringExtra("com.aldevex.OPENED_FROM");

        // A null bundle means first creation; otherwise the fragment manager has already restored
        // the fragment, and adding another would stack a second copy under the same tag.
        if(savedInstanceState == null)
        {
            webFragment = (WebFragment) BaseApplication.getInstance().createFragment(WebFragment.class.getSimpleName());
            webFragment.setOpenedFrom(openedFrom);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, webFragment, "web_fragment").commit();
        }
        else
        {
            webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("web_fragment");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so this flag keeps a return from
        // the sign-in dialog or another screen from reloading the page.
        if(!pageLoaded)
        {
            if(annotation != null)
            {
                webFragment.loadPage(annotation);
                pageLoaded = true;
            }
            else
            {
                // A missing or unreadable annotation extra leaves nothing to load, so an error is
                // shown instead and pageLoaded stays false.
                showErrorDialog("Unable to load property! Please try again later.", true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes to the web page history; only when goBack reports nothing to go back to
        // does the key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webFragment != null && webFragment.goBack())) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onWebLoadError(String info) {
    	// A null description is ignored, so no dialog is shown for it.
    	if(info != null) {
    		showErrorDialog(info, false);
    	}
    }

    @Override
    public void onAgentBrandSelected(String agentBrandUid) {
    }

    @Override
    public void onSignInButtonClicked() {
    	SignInFragment signIn = SignInFragment.newInstance(false);
    	signIn.setIsAlertDialog(true);
    	signIn.setListener(this);
        signIn.show(getSupportFragmentManager(), "sign_in");    	
    }

	@Override
	public void onSignInSuccessful(String username, String userId)  {
		// Sign-in and registration both end in the same fragment call, so the page reacts the same
		// way to either.
		webFragment.onSignInSuccessful(true);
	}


    @Override
    public void onRegisterButtonClicked() {
        RegistrationDialogFragment rdf = new RegistrationDialogFragment();
        rdf.setIsAlertDialog(true);
        rdf.setRegistrationListener(this);
        rdf.show(getSupportFragmentManager(), "register");    	
    }
	
	@Override
	public void onRegistrationSuccessful()  {
		webFragment.onSignInSuccessful(true);
	}  
	
	@Override
	public void onCancelButtonPressed(Fragment f)  {
	}
	
	@Override
	public void onSignInCancelled() {
	}
	
	@Override
	public void onRegistrationCancelled() {
	}
	
	@Override
	public void onError(final BaseDialogFragment dialog, Exception e) {
        if (dialog != null) {
            dialog.dismiss();
        }
		// A result of -1 means the exception has no mapped message, so its own text is shown; any
		// mapped error is treated as an authentication problem and asks the user to log in again.
		if (ApiRouter.getErrorMessageResId(e) == -1) {
			showErrorDialog(e.getMessage(), false);
		} else {
            showLoginAlertDialog(R.string.auth_error_title, R.string.inactivity_login_message);
		}
	}
	
	@Override
	public void onMissMatchClick(String userUid, IHomeAnnotation annotation, String selectedCartId) {
			// Uses the user id passed in as the contact, not pendingContact, and leaves
			// pendingContact untouched.
			new AddToCartTask(this, userUid, annotation, this).execute(selectedCartId);
	}
	
	@Override
	public void onCartSelected(final BaseDialogFragment dialog, final IHomeAnnotation annotation, final String selectedCartId) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The annotation must carry at least one of the alternate or property uid for the task to
        // know which listing to save.
        if (annotation != null && (!TextUtils.isEmpty(annotation.getAlternateUid()) || !TextUtils.isEmpty(annotation.getPropertyUid()))) {	
    		new AddToCartTask(this, this.pendingContact, annotation, this).execute(selectedCartId);		
    		this.pendingContact = null;
        } else {
	        Toast.makeText(this, "There was an unknown error saving to the cart.", Toast.LENGTH_LONG).show();
        }
	}
	
	@Override
	public void onContactSelected(final BaseDialogFragment dialog, final IHomeAnnotation annotation, final String selectedContactId) {
        if (dialog != null) {
            dialog.dismiss();
        }	
        // With fusion, the cart is chosen before saving; without it, the task runs with no cart
        // id.
        if (ApiRouter.getInstance().isFusionEnabled()) {
        	this.pendingContact = selectedContactId;
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select a cart...");
			final String[] values = { "Favorite", "Recommended", "Possibility", "Rejected" };
			builder.setItems(values, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog2, int which) {
					// The tapped row index maps to a cart id, e.g. tapping "Recommended" gives
					// which = 1 and "recommended"; any other index keeps the empty string.
					String selectedCartId = "";
					switch (which) {
						case 0:	selectedCartId = "favorite";
								break;
						case 1:	selectedCartId = "recommended";
								break;
						case 2:	selectedCartId = "possibility";
								break;
						case 3:	selectedCartId = "rejected";
								break;
					}
					dialog2.dismiss();
					// Passes the outer dialog along; onCartSelected dismisses it if it is not
					// null.
					onCartSelected(dialog, annotation, selectedCartId);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
        } else if ( annotation != null ) {
			new AddToCartTask(this, selectedContactId, annotation, this).execute();
        }		
	}
        
}
