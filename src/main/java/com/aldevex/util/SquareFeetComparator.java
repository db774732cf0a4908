/*
 * Orders IHomeAnnotation listings by finished square feet, ascending or descending according to
 * the SortOrder given at construction. Null listings sort first in ascending order and last in
 * descending order.
 */
package com.aldevex.util;

import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

public class SquareFeetComparator implements Comparator  
{
	protected boolean descending;
	
	public SquareFeetComparator(SortField.SortOrder sortOrder) {
		descending = sortOrder == SortField.SortOrder.DESCENDING;
	}
	
    /**
     * Raw Comparator: an argument that is not an IHomeAnnotation throws ClassCastException.
     */
    @Override
    public int compare(Object o1, Object o2) {
    	return compareSquareFeet((IHomeAnnotation)o1, (IHomeAnnotation)o2);
    }

    
	public int compareSquareFeet(IHomeAnnotation prop1, IHomeAnnotation prop2) {
		
		int result = 0;
    	
    	if (prop1 == null && prop2 == null) {
    		result = 0;
    		
    	} else if (prop1 == null){
    		result = -1;
    		if (descending) {
    			result = +1;
    		} 
    		
    	} else if (prop2 == null){
    		result = +1;
    		if (descending) {
    			result = -1;
    		} 
    		
    	} else {
    		
    		// If reading either area throws, the pair is treated as equal.
    		try {
    		
    			int sqft1 = prop1.getFinishedSquareFeet();
    			int sqft2 = prop2.getFinishedSquareFeet();
    			
    			 // Descending only flips the sign. For example, 900 against 1200 gives -1
    			 // ascending and +1 descending.
    			 if (sqft1 < sqft2) {
    	            result = -1;
    	            if (descending) {
    	    			result = +1;
    	    		} 
    	        } else if (sqft1 > sqft2) {
    	        	result = +1;
    	        	if (descending) {
        	    		result = -1;
        			} 
    	        } else {
    	        	result = 0;
    	        }
    		}
    		catch (Exception e){
    			result = 0;
    		}    
    	}

    	return result;
	}
 
}
