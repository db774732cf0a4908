/*
 * Builds the overlay renderer for a brand, preferring a brand-specific class loaded by reflection
 * and falling back to the base renderer.
 */
package com.aldevex.overlay;

import android.content.Context;

import com.aldevex.config.BrandConfig;

import java.lang.reflect.Constructor;

public class OverlayFactory
{
	private static final String TAG = OverlayFactory.class.getSimpleName();



	public static OverlayRenderer createOverlay(Context context, BrandConfig cfg)
	{
		return createOverlay(context, cfg, null);
	}

	public static OverlayRenderer createOverlay(Context context, BrandConfig cfg, String fieldList)
	{
		OverlayRenderer overlay;

		// Any failure lands in the catch and yields the default renderer, such as a missing class,
		// no (Context, String) constructor, a throwing constructor or a result that is not an
		// OverlayRenderer.
		try
		{
			// reflect on OverlayViewFactory
			Class<?> clazz = Class.forName(cfg.getBrandClass()+ ".overlay.OverlayViewFactory");
			// Constructor Parameters
			Class<?>[] cArgs = new Class<?>[]
			{ Context.class, String.class };
			// get constructor
			Constructor<?> constructor = clazz.getConstructor(cArgs);
			// instantiate object
			overlay = (OverlayRenderer)constructor.newInstance(context, fieldList);
		} catch (Exception e)
		{
			// use default OverlayRenderer as a fallback
			overlay = new OverlayRenderer(context, fieldList);
		}

		return overlay;
	}
}
