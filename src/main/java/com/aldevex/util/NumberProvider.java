package com.aldevex.util;

public interface NumberProvider {
	/**
	 * Supplies a single int value.
	 */
	int getNumber();
}
