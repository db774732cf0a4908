/*
 * Casts each element of a Parcelable array into a new SavedSearch array of the same length. A null
 * array returns null, and an element that is not a SavedSearch fails the cast.
 */
package com.aldevex.util;

import android.os.Parcelable;

import com.aldevex.models.SavedSearch;

public class SavedSearchUtils {
	
	public static SavedSearch[] toSavedSearches(Parcelable[] parcelables) {
		SavedSearch[] savedSearches = null;
		
		if (parcelables != null) {
			int l = parcelables.length;
			savedSearches = new SavedSearch[l];
			
			for (int i = 0; i < l; i++) {
				savedSearches[i] = (SavedSearch)parcelables[i];
			}
		}
		
		return savedSearches;
	}
}
