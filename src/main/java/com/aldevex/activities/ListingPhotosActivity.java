/*
 * Hosts PhotoListFragment for one listing and drives the photo-editing round trips. The listing id
 * comes from the "com.aldevex.ANNOTATION" extra on both fresh and restored creation. Activity
 * results steer the flow: request 12 (a picked image) runs PhotoImportTask, which finds or writes
 * a local file and opens EditPhotoActivity under request 13; RESULT_OK on 13 reloads the list
 * after a delay; request 1 reloads, or on cancel returns to agent login. EditPhotosTask callbacks
 * show errors and refresh the list.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.commutehelpers.BitmapUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.PhotoListFragment;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.tasks.EditPhotosTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class ListingPhotosActivity extends BaseFragmentActivity implements EditPhotosTask.EditListener {

	protected PhotoListFragment mPhotoFragment;
	/**
	 * Not kept in saved state; it is recomputed from the intent extra in both branches of onCreate
	 * so openEditor has it after recreation.
	 */
	private String listingId;
	

	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		if( savedInstanceState == null )
		{
			mPhotoFragment = (PhotoListFragment) 
					BaseApplication.getInstance().createFragment( PhotoListFragment.class.getSimpleName() );
					
			if( mPhotoFragment != null )
			{
				IHomeAnnotation annotation = 
						(IHomeAnnotation) getIntent().getParcelableExtra( "com.aldevex.ANNOTATION" );
				
				if( annotation != null )
				{
					// With "mraSparkApiEnabled" true the property uid is the id, otherwise the MLS
					// number.
					listingId =
							BrandConfig.getInstance().getBoolean( "mraSparkApiEnabled" ) ?
									annotation.getPropertyUid() : annotation.getMlsNumber();
					mPhotoFragment.setListingId( listingId );
				}
				
				this.getSupportFragmentManager().beginTransaction().add( android.R.id.content, mPhotoFragment ).commit();
			}
		}
		else
		{
			// After recreation the restored fragment is fetched from the content container instead
			// of being created again.
			mPhotoFragment = (PhotoListFragment) 
					this.getSupportFragmentManager().findFragmentById( android.R.id.content );
			
			IHomeAnnotation annotation = 
					(IHomeAnnotation) getIntent().getParcelableExtra( "com.aldevex.ANNOTATION" );
			
			if( annotation != null )
			{
				listingId =
						BrandConfig.getInstance().getBoolean( "mraSparkApiEnabled" ) ?
								annotation.getPropertyUid() : annotation.getMlsNumber();
			}
		}
		
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		if( resultCode == RESULT_OK )
		{
			// Request codes: 1 reloads without the server flag, 12 imports the picked image, 13
			// reloads after an edit returned from EditPhotoActivity.
			switch(requestCode) 
			{
				case 1:
					mPhotoFragment.loadPhotos(false);
					break;
					
				case 12:
					new PhotoImportTask().execute( data );
					break;
					
				case 13:
					mPhotoFragment.showLoadingMessage( "Getting latest photo data from server...", true );
					
					// Wait before reloading the photo list; longer when the Spark API is enabled
					
					Handler handler = new Handler();
					// The reload waits 6000 ms when the Spark API is enabled and 100 ms otherwise.
					handler.postDelayed( new Runnable() 
					{
						@Override
						public void run() 
						{
							mPhotoFragment.loadPhotos( true );
						}
					}, 
					BrandConfig.getInstance().getBoolean( "mraSparkApiEnabled" ) ? 
							6000L : 100L );
					break;
					
			}
		}
		else if(requestCode == 1 && resultCode == RESULT_CANCELED)
		{
			// Return to agent login.
			Intent i = new Intent(this, AgentLoginActivity.class);
			// CLEAR_TOP brings an existing AgentLoginActivity forward and removes the activities
			// above it in the task.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}

	}
	
	@Override
	public void onEditError( String message, boolean error ) {
		
		if( message != null ) {
			this.showErrorDialog( message, error );
		}
		
		mPhotoFragment.loadPhotos( true );
	}

	@Override
	public void onEditSuccess(EditPhotosTask.EditType type) {
		// Edit mode is left only for a photo deletion when "mraFusionApiRoot" is configured
		// (non-null).
		if( type == EditPhotosTask.EditType.DeletePhoto && 
				BrandConfig.getInstance().getString( "mraFusionApiRoot" ) != null ) 
		{
			// Leave edit mode after a photo was deleted through Fusion.
			mPhotoFragment.clickEditButtons();
		}

	}
	
	/**
	 * Takes the result intent and returns a file path; onPreExecute and onPostExecute run on the
	 * UI thread to show and hide the loading indicator around the background work.
	 */
	private class PhotoImportTask extends android.os.AsyncTask<Intent, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( mPhotoFragment != null ) {
				mPhotoFragment.showLoading( true );
			}
			
		}
	
		@Override
		protected String doInBackground(Intent... params) {
			return resolvePhotoPath( params );
		}

		@Override
		protected void onPostExecute(String result) {
			openEditor( result );
		}
		
		/**
		 * Order of resolution: a path derived from the data URI; if that is null, the stream is
		 * decoded and saved as a new file; with no intent data, the first entry in
		 * Pictures/.aldevex. Returns "" when nothing matches, and null when saving fails.
		 */
		protected String resolvePhotoPath( Intent... params ) {
			InputStream stream = null;
	    	String filePath = "";
	        Intent data = params[0];
			if( data != null ) {
		        Uri uri = data.getData();
		        if( uri != null ) {
		        	filePath = BitmapUtils.getFilePath(ListingPhotosActivity.this, uri);
		        	Log.d("ListingPhotosActivity", "Image path: " + filePath);
		            if (filePath == null)
		            {
		            	// No local file path - decode the stream and save it
		            	BitmapFactory.Options opt = new BitmapFactory.Options();
		                // inSampleSize 2 halves width and height, so a 4000x3000 image decodes to
		                // 2000x1500, a quarter of the pixels.
		                opt.inSampleSize = 2;
		            	try {
							stream = ListingPhotosActivity.this
									.getContentResolver().openInputStream(uri);
							Bitmap bitmap = BitmapFactory.decodeStream(stream, null, opt);
							filePath = saveBitmap( bitmap );
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if( stream != null ) {
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
		            }
		        }
			} else {
				// No intent data: use the first saved picture
				final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File dir =  new File(path + "/.aldevex/");

				if (dir.exists() && dir.isDirectory() && dir.listFiles() != null && dir.listFiles().length > 0) 
				{
					// listFiles returns entries in no guaranteed order, so "first" is whatever the
					// file system lists first.
					filePath = dir.listFiles()[0].getAbsolutePath();
				}
			}
			return filePath;
		}
		
		protected void openEditor( String path ) {
			if( mPhotoFragment != null ) {
				mPhotoFragment.showLoading( false );
			}
			
			Intent i = new Intent(ListingPhotosActivity.this, EditPhotoActivity.class);
			i.putExtra("com.aldevex.EXTRA_LISTING_ID", listingId);
			i.putExtra("com.aldevex.PHOTO_FILE_PATH", path);
			// Request code 13 makes the editor's RESULT_OK trigger the delayed reload in
			// onActivityResult.
			startActivityForResult( i, 13 );
		}
		
		private String saveBitmap( Bitmap bitmap ) {
			String fileName = null;
			
			try {
				final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File dir =  new File(path + "/.aldevex/");
				if( dir.exists() || dir.mkdirs() ) {
					// The file name is the current time in milliseconds plus ".png", e.g.
					// 123456789.png; PNG is lossless, so the quality value 100 has no effect.
					File saveFile = new File(dir.getPath(), String.format("%s.png", Calendar.getInstance().getTimeInMillis()));
					OutputStream fOut = null;
					fOut = new FileOutputStream(saveFile);
					if( bitmap != null ) {
						bitmap.compress( Bitmap.CompressFormat.PNG, 100, fOut );
						fOut.flush();
						fOut.close();
						Uri saveUri = Uri.fromFile( saveFile );
						// The saved file's path is resolved again through BitmapUtils from its
						// file URI; fileName stays null when the bitmap is null or an IOException
						// occurs.
						fileName = BitmapUtils.getFilePath( ListingPhotosActivity.this, saveUri );						
					} else {
			    		fOut.close();
			    	}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
			return fileName;
		}
	}
	
}
