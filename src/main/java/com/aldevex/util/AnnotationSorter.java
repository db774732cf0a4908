package com.aldevex.util;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The default implementation of annotation sorting. Getting an instance of the sorter via the static create
 * method allows for more advanced sorters specific to different brands.
 */
public class AnnotationSorter {

	protected AnnotationSorter() {
	}
	
	/**
	 * Creates the correct AnnotationSorter based on brand.
	 * 
	 * @return the brand-specific sorter, or the default sorter if none can be created.
	 */
	public static AnnotationSorter create() {
		AnnotationSorter sorter = null;

		try {
			String sorterClassName = String.format("%s.util.HomeAnnotationSorter", BrandConfig.getInstance().getBrandClass());
			Class<?> sorterClass = Class.forName(sorterClassName);
			Constructor<?> sorterConstructor = sorterClass.getConstructor();

			sorter = (AnnotationSorter) sorterConstructor.newInstance();
		} catch (Exception ex) {
			// Create the default
			sorter = new AnnotationSorter();
		}
		return sorter;
	}
	
	/**
	 * The default implementation only supports sorting by price, sqr footage, mls id, listing date and property
	 * status. The property status priority is taken from the brand config if one is provided.
	 * 
	 * @param annotations The list of annotations
	 * @param sortField The field to sort by
	 * @return a sorted list of annotations
	 */
	public List<IHomeAnnotation> sort(List<IHomeAnnotation> annotations, SortField sortField) {
		if (annotations != null) {
			if (sortField != null) {
				// Sorting a copy leaves the caller's list untouched.
				List<IHomeAnnotation> sortedList = new ArrayList<IHomeAnnotation>(annotations);
				Comparator<IHomeAnnotation> comparator = null;
				if (sortField.name.equals(PropertyField.PRICE.getName())) {
					comparator = new ListingPriceComparator(sortField.order);
				} else if (sortField.name.equals(PropertyField.SQR_FOOTAGE.getName())) {
					comparator = new SquareFeetComparator(sortField.order);
				} else if (sortField.name.equals(PropertyField.MLS_ID.getName())) {
					comparator = new MlsIdComparator(sortField.order);
				} else if (sortField.name.equals(PropertyField.LISTING_DATE.getName())) {
					comparator = new ListDateComparator(sortField.order);
				} else if (sortField.name.equals(PropertyField.PROPERTY_STATUS.getName())) {
					BrandConfig brandConfig = BrandConfig.getInstance();
					List<String> statusOrder = brandConfig.getStringList("mraPropertyStatusSortOrderList");
					// Without a configured status order, status sorting is skipped entirely.
					if (statusOrder != null){
						comparator = new StatusSortComparator(statusOrder);
					}
				}
				
				if (comparator != null) {
					// Collections.sort is stable, so entries that compare equal keep their
					// relative order.
					Collections.sort(sortedList,comparator);
				}

				annotations = sortedList;
			}
		}
		
		return annotations;
	}
	
}
