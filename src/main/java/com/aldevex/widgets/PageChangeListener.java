/*
 * Callback interface that reports a page change by its integer index.
 */
package com.aldevex.widgets;

public interface PageChangeListener {
	void onPageChanged(int page);
}
