/*
 * Holds one Object fixed at construction with no setter; T is declared but no member here uses it.
 */
package com.aldevex.maps;

/**
 * The data object behind a map marker (an annotation, an office...). Each map implementation
 * subclasses it to also carry its own marker item of type T.
 */
public abstract class ValueHolder<T> {
	private final Object value;

	public ValueHolder(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
