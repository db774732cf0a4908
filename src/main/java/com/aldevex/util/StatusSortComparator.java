/*
 * Orders home annotations by status. Two statuses that are both in the configured list compare by
 * their position in it; in any other case they compare as case-insensitive text. A null annotation
 * sorts after a non-null one.
 */
package com.aldevex.util;

import com.aldevex.search.IHomeAnnotation;

import java.util.Comparator;
import java.util.List;

public class StatusSortComparator implements Comparator {
	
	/**
	 * A lower index sorts first; a null list means only the text comparison is used.
	 */
	List<String> _statusOrder;
	
	public int compare(Object obj1, Object obj2) {
		return compareStatus((IHomeAnnotation) obj1, (IHomeAnnotation) obj2);
	}

	public StatusSortComparator(List<String> statusOrder) {
		_statusOrder = statusOrder;
	}
	
	public int compareStatus(IHomeAnnotation annot1, IHomeAnnotation annot2) {
		// String vs. String compare
		int ret = 0;
		
		if (annot1 != null || annot2 != null) {
			if (annot1 == null) {
				// A null first object sorts after the second
				ret = 1;
			} else if (annot2 == null) {
				// A null second object sorts after the first
				ret = -1;
			} else {
				String status1 = annot1.getStatus();
				String status2 = annot2.getStatus();
				if (_statusOrder != null) {
					// indexOf uses equals, so matching against the list is case-sensitive, unlike
					// the fallback. With the order [Active, Pending], "Active" vs "Pending" gives
					// -1, while "Sold" is not in the list and falls through to text comparison.
					int index1 = _statusOrder.indexOf(status1);
					int index2 = _statusOrder.indexOf(status2);
					if (index1 >= 0 && index2 >= 0) {
						if (index1 > index2) {
							return 1;
						} else if (index1 < index2) {
							return -1;
						} else {
							return 0;
						}
					}
				}
				ret = status1.compareToIgnoreCase(status2);
			}
		}

		return ret;
	}
	
}
