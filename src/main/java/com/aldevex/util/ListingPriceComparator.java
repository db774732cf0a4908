/*
 * Orders IHomeAnnotation objects by listing price, with the sort direction fixed when the
 * comparator is built from a SortField order. The untyped compare casts both arguments and hands
 * them to compareListingPrice, which puts null annotations first when ascending and last when
 * descending.
 */
package com.aldevex.util;

import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

/**
 * Compares annotations by listing price.
 * 
 *
 */
public class ListingPriceComparator implements Comparator 
{
	/**
	 * Set once in the constructor; every branch of compareListingPrice flips its sign when this is
	 * true.
	 */
	protected boolean descending;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareListingPrice((IHomeAnnotation)o1, (IHomeAnnotation)o2);
	}
	

	public ListingPriceComparator(SortField.SortOrder order)
	{
		// Any order other than DESCENDING, including null, gives ascending.
		descending = (order == SortField.SortOrder.DESCENDING);
	}
	
    public int compareListingPrice(IHomeAnnotation ann1, IHomeAnnotation ann2) 
    {
        // Ascending: -1 if lhs < rhs, 0 if lhs == rhs, 1 if lhs > rhs; reversed when descending
        int result = 0;
        if (ann1 == null && ann2 == null) {
            result = 0;
        } else if (ann1 == null) {
        	if (!descending) {
        		result = -1;
        	} else {
        		result = 1;
        	}
        } else if (ann2 == null) {
        	if (!descending) {
        		result = 1;
        	} else {
        		result = -1;
        	}
        } else {
            int price1 = ann1.getListingPrice();
            int price2 = ann2.getListingPrice();
            
            // Prices are compared directly rather than subtracted, so large int values cannot
            // overflow the result.
            if (price1 < price2) {
            	if (!descending) {
            		result = -1;
            	} else {
            		result = 1;
            	}
            } else if (price1 > price2) {
            	if (!descending) {
            		result = 1;
            	} else {
            		result = -1;
            	}
            } else {
                result = 0;
            }
        }
        return result;
    }

}
