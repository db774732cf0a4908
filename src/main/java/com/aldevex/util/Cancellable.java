package com.aldevex.util;

/**
 * A simple interface for objects which can cancel an operation.
 */
public interface Cancellable {
	/**
	 * @return true if this object should stop its execution.
	 */
	boolean isCancelled();
}
