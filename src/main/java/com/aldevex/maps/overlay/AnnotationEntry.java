/*
 * Wraps an annotation item with its data in a value holder handed to callers.
 */
package com.aldevex.maps.overlay;

import com.aldevex.maps.ValueHolder;

class AnnotationEntry extends ValueHolder<AnnotationItem> {
	private AnnotationItem item;

	public AnnotationEntry(Object data, AnnotationItem item) {
		super(data);
		this.item = item;
	}

	public AnnotationItem getItem() {
		return item;
	}
}
