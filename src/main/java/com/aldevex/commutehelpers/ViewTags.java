/*
 * Stores a property id on a view as a keyed string tag and reads it back as an int.
 */
package com.aldevex.commutehelpers;

import android.view.View;

import com.aldevex.R;

public class ViewTags
{
	/**
	 * Keyed tags need an application resource id, and this layout id is used here only as a unique
	 * key.
	 */
	private static final int TAG_KEY = R.layout.property_map;
	
	public static void setPropertyId(View view, int propertyId)
	{
		view.setTag(TAG_KEY, Integer.toString(propertyId));
	}
	
	public static int getPropertyId(View view)
	{
		String tag = (String)view.getTag(TAG_KEY);
		// Throws NumberFormatException if the view was never tagged, because the tag is then null.
		return Integer.parseInt(tag);
	}
}
