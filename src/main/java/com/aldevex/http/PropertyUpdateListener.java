/*
 * Callback contract for a property database update: progress messages with a 0-to-1 fraction while
 * it runs, then cancellation, completion with an UpdateStatus, or an error.
 */
package com.aldevex.http;

/**
 * Receives the progress and the outcome of a property database update.
 */
public interface PropertyUpdateListener {

	/**
	 * @param message	text describing the current step
	 * @param complete	fraction done, 0 to 1
	 */
	void onPropertyUpdateProgress(String message, double complete);

	void onPropertyUpdateCancelled();

	void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus status);

	void onPropertyUpdateError(Exception error);
}
