package com.aldevex.search;

import com.aldevex.FilterCriteria;

import java.util.List;

/**
 * Callbacks for a property search; every method receives the criteria that started the search.
 */
public interface PropertySearchListener {
	 
	/**
	 * Called when a property search is completed.
	 * 
	 * @param source
	 * @param mapAnnotations		List of Home objects to display.
	 * @param resultCount		Total number of search results.
	 */
	public void onPropertySearchCompleted(FilterCriteria source, List<IHomeAnnotation> mapAnnotations, int resultCount);

	/**
	 * Called with the results of a search before the search is reported
	 * as completed.
	 * 
	 * @param source
	 * @param homeAnnotations		The set of Home objects returned from the search.
	 * @param resultCount		Total number of search results.
	 * @return		Modified set of Home objects to display.
	 */
	public List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria source, List<IHomeAnnotation> homeAnnotations, int resultCount);
	
	/**
	 * Called when a search has been cancelled.
	 * 
	 * @param source
	 */
	public void onPropertySearchCancelled(FilterCriteria source);
	
	/**
	 * Called when a search returns too many results.
	 * 
	 * @param source
	 */
	public void onTooManyPropertySearchResults(FilterCriteria source);
	
	/**
	 * Called when a search results in an error.
	 * 
	 * @param source
	 * @param error
	 */
	public void onPropertySearchError(FilterCriteria source, Exception error);
}
