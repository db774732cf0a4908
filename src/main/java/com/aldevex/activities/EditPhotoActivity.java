/*
 * Hosts an EditPhotoFragment for one listing photo, built from either a photo object or a file
 * path in the intent, and finishes with RESULT_OK once an edit succeeds. Errors from the
 * EditPhotosTask listener are shown in an error dialog.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.apis.IMraPhoto;
import com.aldevex.fragments.EditPhotoFragment;
import com.aldevex.tasks.EditPhotosTask;

public class EditPhotoActivity extends BaseFragmentActivity implements EditPhotosTask.EditListener {
	
	protected EditPhotoFragment photoFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation. After recreation the fragment manager
		// restores it, so adding it again would show a duplicate, and photoFragment stays null in
		// that case.
		if(savedInstanceState == null) {
			Intent intent = getIntent();
			String listingId = intent.getStringExtra("com.aldevex.EXTRA_LISTING_ID");
			IMraPhoto photoFile = intent.getParcelableExtra("com.aldevex.PHOTO_FILE");
			String photoFilePath = intent.getStringExtra("com.aldevex.PHOTO_FILE_PATH");
			// A photo object takes precedence over a path; if both are absent, an error is shown
			// and no fragment is added.
			if(photoFile != null) {
				photoFragment = EditPhotoFragment.newInstance(listingId, photoFile);
			} else if(photoFilePath != null) {
				photoFragment = EditPhotoFragment.newInstance(listingId, photoFilePath);
			} else {
				showUnableToProcessError();
			}
			if (photoFragment != null) {
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, photoFragment).commit();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		
		}
	}

	@Override
	public void onEditSuccess(EditPhotosTask.EditType type) {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onEditError(String errorMessage, boolean goBack) {
		// An empty or null message is ignored, so no dialog appears.
		if(!TextUtils.isEmpty(errorMessage)) {
			showErrorDialog(errorMessage, goBack);
		}
		
	}
	
	void showUnableToProcessError()
	{
		onEditError(getString(R.string.unable_to_process_photo), true);
	}
}
