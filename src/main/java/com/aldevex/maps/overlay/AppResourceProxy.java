/*
 * Supplies the map library's bitmaps from the app's own resources by looking up the generated
 * drawable class through reflection.
 */
package com.aldevex.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aldevex.R;

import java.lang.reflect.Field;

import org.osmdroid.ResourceProxy;

public class AppResourceProxy extends org.osmdroid.DefaultResourceProxyImpl {

	private final Context context;
	
	public AppResourceProxy(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap key) {
		Bitmap result;
		int resId;
		
		// prefer an app drawable named like the bitmap key, else fall back to the default
		try {
			Field resIdField = R.drawable.class.getDeclaredField(key.name());
			// The field is static, so no instance is passed.
			resId = resIdField.getInt(null);
			result = BitmapFactory.decodeResource(context.getResources(), resId);
		} catch(Exception e) {
			// Any reflection or decoding failure ends up here.
			result = super.getBitmap(key);
		}
		
		return result;
	}
}
