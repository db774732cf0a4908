/*
 * Orders home annotations by latitude, ascending or descending. Annotations of the current MLS are
 * placed after all others, and each group is sorted by latitude on its own. Nulls go first in
 * ascending order and last in descending order.
 */
package com.aldevex.util;

import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

public class MlsLatitudeComparator implements Comparator  {

	protected boolean descending;
	protected int currentMlsId;

	public int compare(Object object1, Object object2) {
		IHomeAnnotation a1 = (IHomeAnnotation)object1;
		IHomeAnnotation a2 = (IHomeAnnotation)object2;
		return compareAnnotations(a1, a2);
	}
	
	public MlsLatitudeComparator(SortField.SortOrder sortOrder) {
		this.descending = (sortOrder == SortField.SortOrder.DESCENDING);
		// Read once at construction, as in MlsIdComparator.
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
            	// Latitudes are compared as integer microdegrees, so equal E6 values give 0. Every
            	// non-null annotation needs a coordinate, since the coordinate isn't checked for
            	// null.
            	int e6lat1 = a1.getCoordinate().getLatitudeE6();
                int e6lat2 = a2.getCoordinate().getLatitudeE6();
                if (e6lat1 < e6lat2) {
                    // Example: in ascending order, 40100000 against 40200000 gives -1, so the more
                    // southern point comes first.
                    result = (this.descending ? 1 : -1);
                }
                else if (e6lat1 > e6lat2) {
                    result = (this.descending ? -1: 1);
                }
            }
            else if (mls1 == this.currentMlsId) {
            	// The current-MLS annotation goes after the other one whatever the sort order.
            	result = 1;
            }
            else if (mls2 == this.currentMlsId) {
            	result = -1;
            }
            else {
            	int e6lat1 = a1.getCoordinate().getLatitudeE6();
                int e6lat2 = a2.getCoordinate().getLatitudeE6();
                if (e6lat1 < e6lat2) {
                    result = (this.descending ? 1 : -1);
                }
                else if (e6lat1 > e6lat2) {
                    result = (this.descending ? -1: 1);
                }
            }
        	
        }
       
        return result;
    }

}
