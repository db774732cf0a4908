/*
 * Enumerates eight kinds of search criteria row; the constants carry no data or behaviour.
 */
package com.aldevex.search;

public enum SearchCriteriaRowType
{
	AutofillTextRow,
	CheckedRow,
	DateRow,
	DefaultRow,
	SpinnerRow,
	ToggleRow,
	MultiSelectRow,
	SliderRow
}
