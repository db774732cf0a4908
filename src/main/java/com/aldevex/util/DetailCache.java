/*
 * Caches IHomeAnnotation objects by integer key in access order, so each get refreshes an entry,
 * and evicts the least recently used entry once the size exceeds 1000.
 */
package com.aldevex.util;

import com.aldevex.search.IHomeAnnotation;

import java.util.LinkedHashMap;
import java.util.Map;

public class DetailCache extends LinkedHashMap<Integer, IHomeAnnotation> {

	static final int MAX_ENTRIES = 1000;
	private static final long serialVersionUID = 7281588440867671747L;

	public DetailCache() {
		super(100, 0.7f, true);
	}

	public void removeCache(){
		clear();
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<Integer, IHomeAnnotation> eldest) {
		return size() > MAX_ENTRIES;
	}
}
