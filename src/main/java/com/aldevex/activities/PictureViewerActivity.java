/*
 * Rewrites its launch intent before the gallery starts, turning the single link into a one-item
 * photo list under the same extra key.
 */
package com.aldevex.activities;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Shows the picture of a "photos:" link from a web page ("com.aldevex.PHOTOS"), reached over http
 * like the app's other custom schemes, in the image gallery.
 */
public class PictureViewerActivity extends PropertyImageGalleryActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		String url = getIntent().getStringExtra( "com.aldevex.PHOTOS" );
		if( url != null )
		{
			ArrayList<String> photos = new ArrayList<String>();
			// Everything from the first colon onward is kept, with "http" put in front, so
			// photos:rest becomes http:rest.
			photos.add( String.format( "http%s", url.substring( url.indexOf( ':' ) ) ) );
			getIntent().putStringArrayListExtra( "com.aldevex.PHOTOS", photos );
		}
		// Called after the rewrite so the gallery sees the list.
		super.onCreate( savedInstanceState );
	}
}
