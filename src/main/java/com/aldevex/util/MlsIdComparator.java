/*
 * Orders home annotations so that those from the current MLS come before all others, while any
 * other two non-null annotations compare equal. Null annotations go first in ascending order and
 * last in descending order, and the sort order affects nothing else.
 */
package com.aldevex.util;

import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

public class MlsIdComparator implements Comparator  {
	
	protected boolean descending;
	protected int currentMlsId;

	public int compare(Object object1, Object object2) {
		IHomeAnnotation a1 = (IHomeAnnotation)object1;
		IHomeAnnotation a2 = (IHomeAnnotation)object2;
		return compareAnnotations(a1, a2);
	}
	
	public MlsIdComparator(SortField.SortOrder sortOrder) {
		this.descending = (sortOrder == SortField.SortOrder.DESCENDING);
		// The id is read once here, so later changes to the current MLS don't affect an existing
		// comparator.
		this.currentMlsId = MlsManager.getInstance().getCurrentMlsId();
	}
	
	public int compareAnnotations(IHomeAnnotation a1, IHomeAnnotation a2) {
        int result = 0;
        
        if (a1 == null && a2 == null) {
            result = 0;
        }
        else if (a1 == null) { // null a1
            result = (this.descending) ? 1 : -1;
        }   
        else if (a2 == null) { // null a2
            result = (this.descending) ? -1 : 1;
        }
        else {
            int mls1 = a1.getMlsId();
            int mls2 = a2.getMlsId();
            
            if (mls1 == this.currentMlsId && mls2 == this.currentMlsId) {
            	result = 0;
            }
            else if (mls1 == this.currentMlsId) {
            	result = -1;
            }
            else if (mls2 == this.currentMlsId) {
            	result = 1;
            }
            else {
            	// Equal results let a stable sort such as Collections.sort keep the incoming order
            	// of entries from other MLS sources.
            	result = 0;
            }
        	
        }
       
        return result;
    }

}
