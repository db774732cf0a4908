/*
 * Callbacks for the end of a map search: success carries result data and a flag for resetting the
 * filter, failure carries codes.
 */
package com.aldevex;

import com.aldevex.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

/**
 * Interface to provide updates on map search result processing
 */

public interface SearchResultCallback {
    void onSuccess(int resultCode, int fromCacheLog, CommuteTime sourceLocation, List<CoordinateRegionPolygon> polygonsToAdd, String statsMessage, boolean resetFilter);
    void onFailure(int resultCode, int errorMessageId);
}
