/*
 * Immutable wrapper around one annotation fixed at construction; a null annotation is kept and
 * returned as given.
 */
package com.aldevex.search;

/**
 * The home whose details the HomeSpotter overlay shows.
 */
public class HomeDetails {

	private final IHomeAnnotation annotation;

	public HomeDetails(IHomeAnnotation annotation) {
		this.annotation = annotation;
	}

	public IHomeAnnotation getAnnotation() {
		return annotation;
	}
}
