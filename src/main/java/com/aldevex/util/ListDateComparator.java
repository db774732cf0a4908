/*
 * Orders home annotations by list date, ascending unless built with DESCENDING. A null annotation
 * or a null date sorts first in ascending order and last in descending order. Any exception while
 * comparing yields 0, so that pair is treated as equal.
 */
package com.aldevex.util;

import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;
import java.util.Date;

/**
 * A sorting comparator class for the list date of homes
 * 
 */
public class ListDateComparator implements Comparator {

	/**
	 * When true, the sign of every non-zero result is flipped.
	 */
	protected boolean descending;
	
	public int compare(Object obj1, Object obj2) {
		// Raw Comparator: any argument that is not an IHomeAnnotation throws ClassCastException
		// here.
		return compareListDates((IHomeAnnotation) obj1, (IHomeAnnotation) obj2);
	}
	
	public ListDateComparator(SortField.SortOrder order) {
		this.descending = (order == SortField.SortOrder.DESCENDING);
	}
	
	public int compareListDates(IHomeAnnotation annot1, IHomeAnnotation annot2) {
		int ret = 0;
		
		try {
			if (annot1 == null) {
				if (annot2 == null) {
					return ret;
				}
	
				if (this.descending) {
					return 1;
				} else {
					return -1;
				}
			} else if (annot2 == null) {
				if (this.descending) {
					return -1;
				} else {
					return 1;
				}
			}
	
			Date list1 = annot1.getListDate();
			Date list2 = annot2.getListDate();
			if (list1 == null) {
					// First object is less than second
					if (this.descending) {
						return 1;
					} else {
						return -1;
					}
			} else if (list2 == null) {
					// Second object is less than first
					if (this.descending) {
						return -1;
					} else {
						return 1;
					}
			}
			
			// When the first date is earlier, the result is -1 ascending and 1 descending. Equal
			// dates give 0 either way.
			if (list1.before(list2)) {
				if (this.descending) {
					return 1;
				} else {
					return -1;
				}
			} else if (list1.after(list2)) {
				if (this.descending) {
					return -1;
				} else {
					return 1;
				}
				
			} else {
				return 0;
			}
		} catch (Exception e) {
			//in case list date isn't specified as date
			return 0;
		}
		
	}

}
