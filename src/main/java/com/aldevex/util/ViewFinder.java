package com.aldevex.util;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {

	// Looks up a child view, caching the result in the item's tag
	@SuppressWarnings("unchecked")
	public static <T extends View> T findCachedView(View item, int resId) {
		SparseArray<View> cache = (SparseArray<View>) item.getTag();
		if (cache == null) {
			cache = new SparseArray<View>();
			item.setTag(cache);
		}
		View view = cache.get(resId);
		// A missing child is cached as null, so the lookup is repeated on every later call.
		if (view == null) {
			view = item.findViewById(resId);
			cache.put(resId, view);
		}
		return (T) view;
	}
}
