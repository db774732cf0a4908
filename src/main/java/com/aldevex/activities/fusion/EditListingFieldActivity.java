/*
 * A base activity for editing listing fields that holds state for subclasses to fill in: the
 * selected field, a map of field values keyed by name, a saving flag, a progress dialog and the
 * brand configuration read in onCreate. It dismisses the progress dialog each time the activity
 * stops.
 */
package com.aldevex.activities.fusion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aldevex.activities.BaseActivity;
import com.aldevex.config.BrandConfig;

import java.util.HashMap;

public class EditListingFieldActivity extends BaseActivity {

	protected final static String TAG = EditListingFieldActivity.class.getSimpleName();

	protected ProgressDialog progressDialog;
	protected Context context;
	protected BrandConfig appConfig;

    protected String selectedField = null;
    protected HashMap<String, String> fieldValues = new HashMap<String, String>();
    protected boolean saving = false;

	protected final int optionOne = 1;
	protected final int optionTwo = 2;
	protected final int optionThree = 3;
	protected final int optionFour = 4;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        this.appConfig = BrandConfig.getInstance();
	}

    @Override
	protected void dismissDialog() {
    	// The progress dialog stays null until a subclass creates one, so a stop before that does
    	// nothing here.
    	if( progressDialog != null ) {
    		progressDialog.dismiss();
    	}	
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {}

    @Override
    public void onStop() {
        super.onStop();
        // Closing the dialog on stop keeps it from staying attached to a window that is no longer
        // shown.
        dismissDialog();
    }
}
